/*
 * Leaves a fading copy of a ball behind it. The constructor places a ball model and a stroke
 * circle sprite at the ball's position, and each update fades both until the trail removes itself
 * and the sprite. The sprite is added to the room's blending sorter rather than to this object,
 * which is why update must remove it separately.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.ui.Object3D;
import com.welronix.ui.Texture2D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.objects.Model;

public class BallTrail extends Object3D {
    private float lifespan = 1.0f;
    private Model ballModel;
    private float strokeR, strokeG, strokeB, strokeA;
    private Sprite3D stroke;
    private float factor;
    private float timeAlive;

    public BallTrail(Ball ball, Room3D room, Texture2D ballTexture) {
        ballModel = Model.getModelNamed("ball_normal.cmdl");
        addChild(ballModel);
        ballModel.texture = ballTexture;
        ballModel.setScale(ball.getRadius());
        Vector3D pos = ball.currentState.position;
        float x = pos.x, y = pos.y, z = pos.z;
        setPosition(x, y, z);

        float[] ballColors = BallGlow.getBallColors(ball);
        strokeR = ballColors[0];
        strokeG = ballColors[1];
        strokeB = ballColors[2];
        strokeA = ballColors[3];
        stroke = new Sprite3D();
        stroke.setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
        stroke.setImageName("strokecircle.png");
        stroke.setPosition(x, y, z);
        stroke.setColor((byte)(strokeR * strokeA * 255), (byte)(strokeG * strokeA * 255), (byte)(strokeA * strokeB * 255),
                (byte)(strokeA * 255));
        float strokeSize = BallGlow.getStrokeSize(ball);
        stroke.setSize(strokeSize, strokeSize);
        room.getBlendingSorter().addChild(stroke);

        // Depth sets the fade speed. At z -2, factor is 1 - 0.7 / 4 = 0.825, so the trail starts
        // at 0.4125 of its life. From z -1 upward, the constant 0.3 equals the formula's value at
        // z -1.
        if (z < -1)
            factor = 1 - 0.7f / (z * z);
        else
            factor = 0.3f;
        timeAlive += 0.5f * factor;
    }

    @Override
    public boolean needsUpdates() {
        return true;
    }

    @Override
    public void update(float dt) {
        timeAlive += factor * dt;
        if (timeAlive >= lifespan) {
            stroke.removeFromParent();
            removeFromParent();
        }
        // Opacity falls linearly with timeAlive, from 0.5 * (1 - start offset); at z -2 that is
        // 0.29375. The stroke colour is premultiplied by the same factor times strokeA.
        float alphaFactor = 0.5f * (lifespan - timeAlive) / lifespan;
        setOpacity(alphaFactor);
        alphaFactor *= strokeA;
        stroke.setColor((byte)(strokeR * 255 * alphaFactor), (byte)(strokeG * 255 * alphaFactor), (byte)(strokeB * 255 * alphaFactor),
                (byte)(255 * alphaFactor));
    }

}
