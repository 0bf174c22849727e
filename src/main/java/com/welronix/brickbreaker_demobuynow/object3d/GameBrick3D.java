/*
 * Draws one brick in play and reacts to its state. Each update fades the brick toward fully shown
 * or fully hidden, following brick.isInvisible(), and a finished fade hands the brick back to
 * room3D.readdBrick. A hit on an indestructible brick throws a cone of sparks off the struck face.
 * Breaking a brick can add an explosion for exploding bricks and animated collectible items for
 * treasure bricks, then always adds nine debris pieces before the brick removes itself.
 * visiblePercent, inherited from the parent class, is the state that the constructor, the fade
 * logic and needsUpdates share.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Brick;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Item;
import com.welronix.brickbreaker_demobuynow.game.PhysicsBrick;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.Move3DAction;
import com.welronix.ui.action.Scale3DAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.objects.AtlasObjectGroup;
import com.welronix.ui.objects.Group3D;
import com.welronix.util.Random;

public class GameBrick3D extends Brick3D {
    /**
     * Fade rate, in full opacity per second, so a complete fade takes 0.25 s.
     */
    private static final float FADE_SPEED = 4;

    public GameBrick3D(Brick brick, Room3D room3D, AtlasObjectGroup group) {
        super(brick, room3D, group);
        // A visible brick starts fully shown instead of fading in.
        if (!brick.isInvisible()) {
            visiblePercent = 1;
        }
    }

    @Override
    protected boolean needsUpdates() {
        boolean isInvisible = (brick != null && brick.isInvisible());
        // Keeps asking for updates while a fade is still running, that is, until visiblePercent
        // reaches the end (0 or 1) that matches the brick's current visibility.
        return super.needsUpdates() || (isInvisible && visiblePercent != 0) || (!isInvisible && visiblePercent != 1);
    }

    @Override
    public void update(float elapsedTime) {
        boolean isInvisible = brick.isInvisible();
        if (isInvisible) {
            if (visiblePercent > 0) {
                // With 0.1 s frames the value drops 0.4 per frame: 1, 0.6, 0.2, then -0.2, which
                // is clamped to 0 and ends the fade.
                visiblePercent -= elapsedTime * FADE_SPEED;
                if (visiblePercent <= 0) {
                    visiblePercent = 0;
                    // Runs only on the frame the end value is reached, so once per fade.
                    visibilityChangeCompleted();
                }
            }
        } else {
            if (visiblePercent < 1) {
                visiblePercent += elapsedTime * FADE_SPEED;
                if (visiblePercent >= 1) {
                    visiblePercent = 1;
                    visibilityChangeCompleted();
                }
            }
        }
        // The brick's own alpha is scaled by the fade, so a half-faded brick with alpha 0.8 draws
        // at 0.4.
        setOpacity(brick.getAlpha() * visiblePercent);
        super.update(elapsedTime);
    }

    private void visibilityChangeCompleted() {
        // Detaches the brick and re-adds it through the room, so its placement is redone for the
        // new visibility state.
        removeFromParent();
        room3D.readdBrick(this, brick);
    }

    @Override
    public float getVisiblePercent() {
        return visiblePercent;
    }

    /**
     * Scratch vectors shared by every instance and overwritten on every hit call.
     */
    private static final Vector3D normal = new Vector3D();
    private static final Vector3D velocity = new Vector3D();
    private static final Vector3D alongBrick = new Vector3D();
    private static final Vector3D sparkPosition = new Vector3D();
    private static int sparkCount = 6;

    @Override
    public void hit(Brick brick, Vector3D closestPoint, PhysicsObject other) {
        if (brick.isIndestructible()) {
            PhysicsBrick b = (PhysicsBrick) brick;
            b.getNormalAtPoint(closestPoint, normal);
            // Picks the starting spin axis: x when the normal has no x or y part, otherwise z.
            if (normal.x == 0 && normal.y == 0) {
                alongBrick.set(1, 0, 0);
            } else {
                alongBrick.set(0, 0, 1);
            }
            for (int i = 0; i < sparkCount; i++) {
                // For each spark, the axis turns to a random angle around the normal, then the
                // normal is tilted about that axis by up to 45 degrees, so the velocities fall in
                // a cone around the face normal.
                alongBrick.rotate(normal, (float) Math.PI * 2 * Random.sharedRandom.nextFloat());
                velocity.setFrom(normal);
                velocity.rotate(alongBrick, (float) Math.PI / 4 * Random.sharedRandom.nextFloat());
                // closestPoint is in the brick's local space, and the sparks are placed in world
                // space.
                b.getObjectToWorldTransform().transform(closestPoint, sparkPosition);
                // Spark speed ranges from 5 up to, but not including, 8.
                float speed = 5 + Random.sharedRandom.nextFloat() * 3;
                Spark3D spark = new Spark3D(sparkPosition.x, sparkPosition.y, sparkPosition.z, velocity.x * speed, velocity.y
                        * speed, velocity.z * speed);
                room3D.getBlendingSorter().addChild(spark);
            }
        }
    }

    public void broken(Brick brick) {
        if (brick.isExploding()) {
            room3D.makeExplosion(brick.getX(), brick.getY(), brick.getZ(), 10);
            SoundManager.play("explosion_primary.ogg");
        }
        if (brick.isTreasure()) {
            PhysicsBrick b = (PhysicsBrick) brick;
            // One entry per item to release, holding its item type.
            int[] items = b.getItemTypes();
            float delay = 0;
            Group3D itemGroup = ((GameRoom3D) room3D).getItemGroup();
            Game game = ((GameRoom3D) room3D).getGameRoom().getGame();
            float x = b.currentState.position.x;
            float y = b.currentState.position.y;
            float z = b.currentState.position.z;
            float speed = 2;
            for (int i = 0; i < items.length; i++) {
                // Staggers the launches: the first item starts after 0.15 s, the second after 0.30
                // s, and so on.
                delay += 0.15f;
                final Item dummyItem = new Item(game, items[i]);
                // Starts at a quarter of the normal radius; Item3D sizes itself from the radius
                // when it is built, so the item begins small.
                dummyItem.setRadius(Item.RADIUS * 0.25f);
                Item3D item = new Item3D(dummyItem, room3D);
                item.setPosition(x, y, z);
                itemGroup.addChild(item);
                // A random offset in [-2R, 2R) on each axis, where R is Item.RADIUS.
                float destX = x + (Random.sharedRandom.nextFloat() - 0.5f) * 2 * Item.RADIUS * 2;
                float destY = y + (Random.sharedRandom.nextFloat() - 0.5f) * 2 * Item.RADIUS * 2;
                float destZ = z + (Random.sharedRandom.nextFloat() - 0.5f) * 2 * Item.RADIUS * 2;
                WaitAction wait = new WaitAction(delay);
                // The move and the scale both last speed * 0.1 = 0.2 s and run together.
                Move3DAction move = new Move3DAction(speed * 0.1f, item, destX, destY, destZ);
                Scale3DAction scale = new Scale3DAction(speed * 0.1f, item, 0.5f, 2);
                CompositeAction moveAndScale = new CompositeAction(move, scale);
                final Item3D item3DFinal = item;
                // The sequence waits, bursts out, and restores the full radius so the shrink in
                // Item3D.update starts from full size. It then holds 0.2 s and triggers
                // collection, which shows the score text and sparkles.
                SequenceAction a = new SequenceAction(wait, moveAndScale, new CallFunctionAction(new Runnable() {
                    public void run() {
                        dummyItem.setRadius(Item.RADIUS);
                    }
                }), new WaitAction(speed * 0.1f), new CallFunctionAction(new Runnable() {
                    public void run() {
                        item3DFinal.collected(dummyItem);
                    }
                }));
                item.addAction(a);
            }
        }
        AtlasObjectGroup blendedBrickGroup = room3D.getBlendedBricks();
        // Nine debris pieces, each given its index 0 to 8.
        for (int i = 0; i < 9; i++) {
            new BrickDebris3D(i, blendedBrickGroup, leftTexture, brick);
        }
        removeFromParent();
    }
}
