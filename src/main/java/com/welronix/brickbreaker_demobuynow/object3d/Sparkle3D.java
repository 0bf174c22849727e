/*
 * Animates one sparkle sprite that orbits a fixed center on a widening circle while spinning. It
 * brightens and grows along the first half of a sine wave and removes itself when that half wave
 * ends, about π/2 seconds after creation.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.ui.TextureAtlas;
import com.welronix.util.Random;

public class Sparkle3D extends Sprite3D
{
    private float rotation;
    private float baseScale;
    
    /**
     * Radius of the orbit around the center, growing by expandSpeed per second; it is not a depth
     * sort key.
     */
    private float distance;
    
    public static final float LIFESPAN = (float)Math.PI * 0.5f;
    public static final float PHASE_SPEED = 2.0f;
    private static final float BASE_SIZE = 1.0f;
    private static final float SPIN_SPEED = 6.0f;
    private float centerX, centerY, centerZ;
    private float rotationOffset;
    private float phase;
    private static final float RATE = 1.0f;
    private float expandSpeed = 1.33f;

    public Sparkle3D(float x, float y, float z, float rotationOffset)
    {
        setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
        setImageName("powerup_sparkle.png");
        
        rotation = Random.sharedRandom.nextFloat();
        baseScale = 0.6f;
        phase = 0;
        // Zero size keeps the sparkle invisible until the first update sets it.
        setSize(0, 0);
        
        centerX = x;
        centerY = y;
        centerZ = z;
        this.rotationOffset = rotationOffset;
    }
    
    
    public boolean needsUpdates()
    {
        return true;
    }

    public void update(float dt)
    {
        phase += dt * PHASE_SPEED * RATE;
        
        // the sparkle fades in and out over half a sine period
        if (phase > Math.PI) {
            removeFromParent();
            return;
        }
        
        distance += expandSpeed * dt;
        
        // sin(phase) drives both color and size: at phase π/2 the color is full 255 and the size
        // peaks at 1.6, shrinking to 0.6 at either end.
        float base = (float)Math.sin(phase);
        r = g = b = a = (byte)(base * 255.0f);
        colorDirty = true;
        
        base = BASE_SIZE * (baseScale + base);
        setSize(base, base);
        
        rotation += SPIN_SPEED * dt;
        float currX = centerX + distance * (float)Math.cos(rotation + rotationOffset);
        float currY = centerY + distance * (float)Math.sin(rotation + rotationOffset);
        
        setPosition(currX, currY, centerZ);
        setRotation(rotation);
    }

}
