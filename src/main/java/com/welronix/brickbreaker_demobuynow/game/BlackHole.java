/*
 * Runs a black hole on one wall of the room that pulls nearby balls, swallows them in a spiral and
 * throws them back out of a randomly placed exit hole. init or loadObject fixes the hole's
 * position and wall, setupObject3D adds the blue hole rectangle, and setupObject or loadObject
 * registers an Updater that calls update on every tick. update pulls each ball inside the pull
 * range and captures any ball inside the capture range: createExit places an orange exit,
 * setupInfo plans the spiral, and from the next tick on updateInfo moves the ball until it is
 * released. The caughtBalls vector of BallInfo records is the state that update, updateInfo and
 * saving all share. createExit adds the exit as a sibling of mainRect, so setupObject3D must run
 * before any ball is captured.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.Box;
import com.welronix.brickbreaker_demobuynow.object3d.Room3D;
import com.welronix.brickbreaker_demobuynow.util.Sound;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.system.Image;
import com.welronix.system.PropertyListFetcher;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Object3D;
import com.welronix.ui.Texture2D;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.Scale3DAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.objects.Group3D;
import com.welronix.ui.objects.Rectangle;
import com.welronix.util.Random;

import java.util.Hashtable;
import java.util.Vector;

public class BlackHole implements AmbientElement {
    /**
     * Squared capture radius, so a ball is caught inside 3 units; it is also reused as the
     * rectangle scale and as the pull strength.
     */
    private static final float CAPTURE_DISTANCE_SQUARED = 9;
    /**
     * Squared pull radius: balls closer than 6 units, but not closer than 3, are accelerated
     * toward the hole.
     */
    private static final float PULL_DISTANCE_SQUARED = 36;

    private static final float HOLE_RADIUS = 3;
    
    /**
     * Box for random placement: x in [-5, 5), y in [0, 6), z in [-13, -6), before the point is
     * snapped onto a wall.
     */
    private static final float RANDOM_X = -5;
    private static final float RANDOM_Y = 0;
    private static final float RANDOM_Z = -13;
    private static final float RANDOM_WIDTH = 10;
    private static final float RANDOM_HEIGHT = 6;
    private static final float RANDOM_DEPTH = 7;

    /**
     * Wall indices; they also serve as row and column indices into WALL_RELATIONSHIPS.
     */
    private static final int BACK_WALL = 0;
    private static final int LEFT_WALL = 1;
    private static final int RIGHT_WALL = 2;
    private static final int TOP_WALL = 3;
    private static final int BOTTOM_WALL = 4;
    /**
     * Velocity transform codes read from WALL_RELATIONSHIPS and applied in the last switch of
     * updateInfo.
     */
    private static final int NO_ROTATION = 0;
    private static final int ROTATE_Y_90 = 1;
    private static final int ROTATE_Y_MINUS_90 = 2;
    private static final int ROTATE_X_90 = 3;
    private static final int ROTATE_X_MINUS_90 = 4;
    private static final int ROTATE_Z_90 = 5;
    private static final int ROTATE_Z_MINUS_90 = 6;
    private static final int FLIP_X = 7;
    private static final int FLIP_Y = 8;
    
    // [entry wall][exit wall] -> how the velocity has to be turned
    private static final int[][] WALL_RELATIONSHIPS = {
        {NO_ROTATION, ROTATE_Y_MINUS_90, ROTATE_Y_90, ROTATE_X_90, ROTATE_X_MINUS_90},
        {ROTATE_Y_90, NO_ROTATION, FLIP_X, ROTATE_Z_MINUS_90, ROTATE_Z_90},
        {ROTATE_Y_MINUS_90, FLIP_X, NO_ROTATION, ROTATE_Z_90, ROTATE_Z_MINUS_90},
        {ROTATE_X_MINUS_90, ROTATE_Z_90, ROTATE_Z_MINUS_90, NO_ROTATION, FLIP_Y},
        {ROTATE_X_90, ROTATE_Z_MINUS_90, ROTATE_Z_90, FLIP_Y, NO_ROTATION},
    };
    
    /**
     * Only its duration is used here, so that the in-sound starts early enough to end as the ball
     * is swallowed.
     */
    private static final Sound inSound = SoundManager.load("blackhole_in.ogg");
    
    /**
     * Holds the spiral and exit plan for one captured ball; it stays in caughtBalls from capture
     * until the ball leaves through the exit.
     */
    public static class BallInfo implements PLSavable {
        public Ball ball;
        public float x, y, z;
        public float vx, vy, vz;
        /**
         * Negative while the ball still travels freely toward its capture point; it counts up by
         * dt, and once it is above zero the spiral is running.
         */
        public float captureTime;
        /**
         * Time, counted from when captureTime passes zero, that the ball takes to reach the hole's
         * depth.
         */
        public float swallowTime;
        public float spiralSpeed;
        public float r;
        /**
         * Spiral angle in the hole's wall plane; r is the starting radius, and it shrinks with the
         * remaining fraction of swallowTime.
         */
        public float theta;
        public float suckSpeed;
        public float exitX, exitY, exitZ;
        public int exitWall;  
        public BlackHoleRect exit;
        /**
         * Keeps the in-sound to a single play per capture.
         */
        public boolean playedIn;
        
        /**
         * suckSpeed and exit are not written: restoreSuckSpeeds rebuilds suckSpeed from the saved
         * fields, and setupObject3D rebuilds exit from exitX/Y/Z and exitWall.
         */
        public void saveState(PLStateSaver saver) {
            saver.set("ball", ball);
            saver.set("x", x);
            saver.set("y", y);
            saver.set("z", z);
            saver.set("vx", vx);
            saver.set("vy", vy);
            saver.set("vz", vz);
            saver.set("captureTime", captureTime);
            saver.set("swallowTime", swallowTime);
            saver.set("r", r);
            saver.set("theta", theta);
            saver.set("spiralSpeed", spiralSpeed);
            saver.set("exitX", exitX);
            saver.set("exitY", exitY);
            saver.set("exitZ", exitZ);
            saver.set("exitWall", exitWall);
            saver.set("playedIn", playedIn);
        }

        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
            ball = (Ball)loader.getObject("ball", true);
            x = loader.getFloat("x");
            y = loader.getFloat("y");
            z = loader.getFloat("z");
            vx = loader.getFloat("vx");
            vy = loader.getFloat("vy");
            vz = loader.getFloat("vz");
            captureTime = loader.getFloat("captureTime");
            swallowTime = loader.getFloat("swallowTime");
            r = loader.getFloat("r");
            theta = loader.getFloat("theta");
            spiralSpeed = loader.getFloat("spiralSpeed");
            exitX = loader.getFloat("exitX");
            exitY = loader.getFloat("exitY");
            exitZ = loader.getFloat("exitZ");
            exitWall = loader.getInt("exitWall");
            playedIn = loader.getBoolean("playedIn");
        }
    }
    
    /**
     * Square drawn flat on a wall and scaled by 9: blue for the hole, orange for an exit; it turns
     * slowly for as long as it exists.
     */
    private class BlackHoleRect extends Rectangle {
        /**
         * Set only on exit rectangles, after their scale-in action ends; updateInfo holds a
         * swallowed ball until this becomes true.
         */
        public boolean isReady;
        
        public BlackHoleRect(float x, float y, float z, int wall, boolean exit) {
            super(1, 1);
            // Turns the square to lie on its wall; BACK_WALL matches no case and keeps the default
            // orientation.
            switch(wall) {
            case LEFT_WALL:
                rotateY((float)Math.PI / 2);
                break;
            case RIGHT_WALL:
                rotateY(-(float)Math.PI / 2);
                break;
            case TOP_WALL:
                rotateX((float)Math.PI / 2);
                break;
            case BOTTOM_WALL:
                rotateX(-(float)Math.PI / 2);
                break;
            }
            setScale(CAPTURE_DISTANCE_SQUARED);
            setPosition(x, y, z);
            texture = (Texture2D)Image.getImage(exit ? "black_hole_orange.ctx" : "black_hole_blue.ctx").getNativeObject();
            if (exit) {
                // The callback runs only after the scale action in the sequence has finished, so
                // isReady marks a fully grown exit.
                addAction(new SequenceAction(new Scale3DAction(0.5f, this, new float[][] {{0, 1.4f, 1}}, true), new CallFunctionAction(new Runnable() {
                    public void run() {
                        isReady = true;
                    }
                })));
            }
        }

        /**
         * Waits, shrinks, then detaches itself from its parent; updateInfo calls it once the ball
         * has been released.
         */
        public void goAway() {
            addAction(new SequenceAction(new WaitAction(0.5f), new Scale3DAction(0.5f, this, new float[][] {{1, 1.4f, 0}}, true), new CommonAction.RemoveFromParentAction(this)));
        }
        
        @Override
        public boolean needsUpdates() {
            return true;
        }
        
        @Override
        public void update(float dt) {
            super.update(dt);
            // Rotates by dt each tick, one radian per unit of dt.
            rotateZ(-dt);
        }
    }
    
    public BlackHole() {
    }
    
    /**
     * Copies only the position; init then replaces any coordinate given in the customization and
     * recomputes the wall by snapping, and caughtBalls starts empty.
     */
    private BlackHole(BlackHole copyFrom, Hashtable customization) {
        holeX = copyFrom.holeX;
        holeY = copyFrom.holeY;
        holeZ = copyFrom.holeZ;
        init(customization);
    }
    
    public BlackHole(Hashtable dict) {
        init(dict);
    }
    
    /**
     * Initialize based on the dictionary for this object
     */
    public void init(Hashtable dict) {
        // A coordinate that is not "random" goes through convertToFloat, with the current value as
        // the fallback.
        Object xDict = dict.get("x");
        Object yDict = dict.get("y");
        Object zDict = dict.get("z");

        if ("random".equals(xDict)) {
            holeX = RANDOM_X + RANDOM_WIDTH * Random.sharedRandom.nextFloat();
        } else {
            holeX = PropertyListFetcher.convertToFloat(xDict, holeX);
        }
        
        if ("random".equals(yDict)) {
            holeY = RANDOM_Y + RANDOM_HEIGHT * Random.sharedRandom.nextFloat();
        } else {
            holeY = PropertyListFetcher.convertToFloat(yDict, holeY);
        }
        
        if ("random".equals(zDict)) {
            holeZ = RANDOM_Z + RANDOM_DEPTH * Random.sharedRandom.nextFloat();
        } else {
            holeZ = PropertyListFetcher.convertToFloat(zDict, holeZ);
        }

        // The walls sit at x = ±8, y = ±6 and z = -16; dx and dy are the distances to the nearer
        // side wall and dz is the distance to the back wall. Example: (3, -2, -10) gives dx 5, dy
        // 4 and dz 6, so the hole snaps to the bottom wall at y -5.94.
        float dx, dy, dz;
        
        if (holeX > 0) {
            dx = 8 - holeX;
        } else {
            dx = holeX - -8;
        }
        if (holeY > 0) {
            dy = 6 - holeY;
        } else {
            dy = holeY - -6;
        }
        dz = holeZ + 16; // distance from the back wall

        // snap the hole onto the nearest wall
        if (dx < dy && dx < dz) {
            if (holeX < 0) {
                holeX = -7.94f;
                holeWall = LEFT_WALL;
            } else {
                holeX = 7.94f;
                holeWall = RIGHT_WALL;
            }
        } else if (dy < dz) {
            if (holeY < 0) {
                holeY = -5.94f;
                holeWall = BOTTOM_WALL;
            } else {
                holeY = 5.94f;
                holeWall = TOP_WALL;
            }
        } else {
            holeZ = -15.92f;
            holeWall = BACK_WALL;
        }
    }
    
    @Override
    public AmbientElement getCustomizedCopy(Hashtable customizationDict) {
        return new BlackHole(this, customizationDict);
    }
    /**
     * Create the Object3D that represents the custom item in the environment.
     */
    public void setupObject3D(Room3D room) {
        // Hole rectangle; its parent group is where createExit later adds exit rectangles.
        mainRect = new BlackHoleRect(holeX, holeY, holeZ, holeWall, false);
        Group3D blendedThings = room.getBlendedThings();
        blendedThings.addChild(mainRect);
        
        // Exits are not saved, so balls loaded in mid-capture get their orange rectangles rebuilt
        // here from the stored exit coordinates.
        int numBalls = caughtBalls.size();
        for (int i = 0; i < numBalls; i++) {
            BallInfo info = (BallInfo)caughtBalls.elementAt(i);
            info.exit = new BlackHoleRect(info.exitX, info.exitY, info.exitZ, info.exitWall, true);
            blendedThings.addChild(info.exit);
        }
    }
    
    /**
     * Saving reads straight from the live hole; loading fills this helper's own fields, which
     * loadObject then copies. caughtBalls is written only when it is non-empty, and loadObject
     * checks for null.
     */
    public static class SaveHelper implements PLSavable {

        private BlackHole hole;
        private float x, y, z;
        private int wall;
        private Vector caughtBalls;
        
        public SaveHelper() {
        }
        
        public SaveHelper(BlackHole blackHole) {
            hole = blackHole;
        }
        
        public void saveState(PLStateSaver saver) {
            saver.set("x", hole.holeX);
            saver.set("y", hole.holeY);
            saver.set("z", hole.holeZ);
            saver.set("wall", hole.holeWall);
            if (hole.caughtBalls.size() > 0) {
                saver.set("caughtBalls", hole.caughtBalls);
            }
        }

        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
            x = loader.getFloat("x");
            y = loader.getFloat("y");
            z = loader.getFloat("z");
            wall = loader.getInt("wall");
            caughtBalls = loader.getVector("caughtBalls");
        }
        
    }

    /**
     * Register the updater with the game room
     */
    public void setupObject(GameRoom gameRoom) {
        room = gameRoom;
        // Each call registers another Updater.
        gameRoom.addOtherUpdatable(new Updater());
    }

    /**
     * Balls not yet caught are tested against the distance rings, and caught balls are moved by
     * updateInfo. A ball caught on this tick gets its first updateInfo call on the next tick.
     */
    private void update(float dt) {
        Vector balls = room.getBalls();
        int numBalls = balls.size();
        for (int i = 0; i < numBalls; i++) {
            Ball ball = (Ball)balls.elementAt(i);
            BallInfo info = getBallInfo(ball);
            if (info == null) {
                float x = ball.currentState.position.x;
                float y = ball.currentState.position.y;
                float z = ball.currentState.position.z;
                float dx = holeX - x;
                float dy = holeY - y;
                float dz = holeZ - z;
                // Squared distance from the ball to the hole, with the offset pointing from the
                // ball to the hole.
                float d2 = dx * dx + dy * dy + dz * dz;
                if (d2 < PULL_DISTANCE_SQUARED) {
                    if (d2 < CAPTURE_DISTANCE_SQUARED) {
                        info = new BallInfo();
                        caughtBalls.addElement(info);
                        info.ball = ball;
                        float vx = ball.currentState.velocity.x;
                        float vy = ball.currentState.velocity.y;
                        float vz = ball.currentState.velocity.z;

                        // Done first so that the exit exists before the spiral is planned; this
                        // needs mainRect to already have a parent.
                        createExit(info);
                        
                        // setupInfo works in a frame where the wall's normal is the third axis.
                        // For side walls x and z are swapped going in and info.x/info.z are
                        // swapped back after. theta and r stay in the swapped frame, which matches
                        // how updateInfo places the ball for each wall.
                        if (holeWall == BACK_WALL) {
                            setupInfo(info, x, y, z, dx, dy, dz, vx, vy, vz, holeX, holeY, holeZ);
                        } else if (holeWall == LEFT_WALL || holeWall == RIGHT_WALL) {
                            setupInfo(info, z, y, x, dz, dy, dx, vz, vy, vx, holeZ, holeY, holeX);
                            // now switch x and z
                            float tmp = info.x;
                            info.x = info.z;
                            info.z = tmp;
                        } else if (holeWall == TOP_WALL || holeWall == BOTTOM_WALL) {
                            setupInfo(info, x, z, y, dx, dz, dy, vx, vz, vy, holeX, holeZ, holeY);
                            // now switch y and z
                            float tmp = info.y;
                            info.y = info.z;
                            info.z = tmp;
                        }
                        
                    } else {
                        // add velocity toward black hole
                        float xVel = dx / d2 * CAPTURE_DISTANCE_SQUARED;
                        float yVel = dy / d2 * CAPTURE_DISTANCE_SQUARED;
                        float zVel = dz / d2 * CAPTURE_DISTANCE_SQUARED;
                        ball.currentState.velocity.x += xVel * dt;
                        ball.currentState.velocity.y += yVel * dt;
                        ball.currentState.velocity.z += zVel * dt;
                    }
                }
            } else {
                updateInfo(info, dt);
            }
        }
    }

    /**
     * Picks a random point in the placement box, snaps it to the nearest wall with the same rule
     * as init, and retries until the exit is at least 6 units from the hole.
     */
    private void createExit(BallInfo info) {
        float dx, dy, dz;

        do {
            info.exitX = RANDOM_X + RANDOM_WIDTH * Random.sharedRandom.nextFloat();
            info.exitY = RANDOM_Y + RANDOM_HEIGHT * Random.sharedRandom.nextFloat();
            info.exitZ = RANDOM_Z + RANDOM_DEPTH * Random.sharedRandom.nextFloat();
    
            if (info.exitX > 0) {
                dx = 8 - info.exitX;
            } else {
                dx = info.exitX - -8;
            }
            if (info.exitY > 0) {
                dy = 6 - info.exitY;
            } else {
                dy = info.exitY - -6;
            }
            dz = info.exitZ + 16; // distance from the back wall
    
            if (dx < dy && dx < dz) {
                if (info.exitX < 0) {
                    info.exitX = -7.94f;
                    info.exitWall = LEFT_WALL;
                } else {
                    info.exitX = 7.94f;
                    info.exitWall = RIGHT_WALL;
                }
            } else if (dy < dz) {
                if (info.exitY < 0) {
                    info.exitY = -5.94f;
                    info.exitWall = BOTTOM_WALL;
                } else {
                    info.exitY = 5.94f;
                    info.exitWall = TOP_WALL;
                }
            } else {
                info.exitZ = -15.92f;
                info.exitWall = BACK_WALL;
            }

            dx = info.exitX - holeX;
            dy = info.exitY - holeY;
            dz = info.exitZ - holeZ;
        } while (dx * dx + dy * dy + dz * dz < PULL_DISTANCE_SQUARED);
        // the check above keeps the exit outside the pull range of the black hole
        
        info.exit = new BlackHoleRect(info.exitX, info.exitY, info.exitZ, info.exitWall, true);
        ((Object3D)mainRect.getParentNode()).addChild(info.exit);
    }
    
    /**
     * Arguments are in the wall frame: x, y lie in the wall plane, z is along its normal, and my*
     * is the hole. dx, dy, dz point from the ball to the hole.
     */
    private void setupInfo(BallInfo info, float x, float y, float z, float dx, float dy, float dz, float vx, float vy, float vz, float myX, float myY, float myZ) {
        float d2 = vx * vx + vy * vy;
        float captureTime, spiralSpeed;
        float captureX, captureY, captureZ;
        float distX, distY;

        /*
         * First we need to figure out how long it's going to take the ball to get to the point
         * that's closest to the black hole along the x-y plane.
         */
        if (vx == 0 && vy == 0) {
            captureTime = Float.POSITIVE_INFINITY;
        } else {
            // Dot product of the offset from the black hole with the velocity, over the squared speed
            captureTime = ((x - myX) * vx + (y - myY) * vy) / d2;
        }
        // Time for the ball to reach the hole's depth at its current normal speed.
        float dz2Time = (z - myZ) / vz;
        // An infinite captureTime, when there is no in-plane speed, always takes this branch.
        if (Math.abs(captureTime) > Math.abs(dz2Time)) {
            /* If the ball is either never going to get close enough in the x-y plane, or is going to 
             * reach the z location where the black hole is before the closest approach in the x-y plane
             * is achieved, then we're going to do the spiral around the z axis.
             */
            info.captureTime = 0;
            info.r = (float)Math.sqrt(dx * dx + dy * dy);
            // Fixed angular speed for the spiral along the normal; the spiral starts from the
            // current position at the current radius.
            spiralSpeed = -0.5f;
            info.suckSpeed = Math.abs(vz);
            captureX = x;
            captureY = y;
            captureZ = z;
        } else {
            // now we need to do the spiral on the x-y plane
            if (captureTime < 0) captureTime = 0;
            
            // Stored negated, so the ball runs on freely until the counter climbs back to zero.
            // The capture point is the position shifted by that time along the velocity.
            info.captureTime = -captureTime;
            captureX = x + info.captureTime * vx;
            captureY = y + info.captureTime * vy;
            captureZ = z + info.captureTime * vz;
    
            // Find the length of the vector from the ball to the black hole at the 
            // point of closest approach. This will be the radius of the spiral.
            distX = captureX - myX;
            distY = captureY - myY;
            info.r = (float)Math.sqrt(distX * distX + distY * distY);
            
            // The sign of the cross product of the offset and the velocity gives the
            // direction of the spin.
            spiralSpeed = 2 * (distX * vy - distY * vx > 0 ? 1 : -1) * (float)Math.PI * info.r / (float)Math.sqrt(d2);
            // Sinks at the ball's own normal speed or at half its normal distance per unit time,
            // whichever is faster.
            info.suckSpeed = Math.max(Math.abs(vz), Math.abs(dz) / 2);
        }

        info.x = captureX;
        info.y = captureY;
        info.z = captureZ;
        // Example: a capture point 3 units from the hole's depth with suckSpeed 1.5 gives
        // swallowTime 2.
        info.swallowTime = Math.abs(captureZ - myZ) / info.suckSpeed;
        info.spiralSpeed = spiralSpeed;
        distX = captureX - myX;
        distY = captureY - myY;
        // Starting angle of the capture point around the hole, with the quadrant fixed up by hand.
        // A zero distX avoids dividing by zero, and distX -1, distY 1 gives -π/4 + π = 3π/4.
        if (distX == 0) {
            if (distY > 0) {
                info.theta = (float)Math.PI / 2;
            } else {
                info.theta = -(float)Math.PI / 2;
            }
        } else if (distX > 0) {
            info.theta = (float)Math.atan(distY / distX);
        } else {
            info.theta = (float)Math.atan(distY / distX) + (float)Math.PI;
        }
    }
    
    /**
     * Advances one captured ball. Before capture it leaves the ball to normal physics; during the
     * spiral it sets the position directly; once swallowed it waits for the exit and then releases
     * the ball.
     */
    private void updateInfo(BallInfo info, float dt) {
        info.captureTime += dt;
        
        // Starts the sound once the remaining swallow time is no longer than the sound itself.
        if (!info.playedIn && info.swallowTime - info.captureTime <= inSound.getDuration()) {
        	info.playedIn = true;
            SoundManager.play("blackhole_in.ogg");
        }
        
        /*
         * Once the capture timer reaches zero, then the ball is in the black hole, and we are
         * calculating the spiral it makes inside there.
         */
        if (info.captureTime > 0) {
            Ball ball = info.ball;
            // This will only happen the single update tick that causes the captureTime to be > 0.
            if (info.captureTime <= dt) {
                dt = info.captureTime;
                info.vx = ball.currentState.velocity.x;
                info.vy = ball.currentState.velocity.y;
                info.vz = ball.currentState.velocity.z;
                ball.currentState.velocity.zero();
            }
            if (info.captureTime < info.swallowTime) {
                // spin and spiral toward the black hole
                // the percent tracks how close the ball is to being swallowed up; it shrinks
                // both the ball and the radius of the spiral
                float percent = 1 - info.captureTime / info.swallowTime;
                
                // Spin faster as the radius shrinks.
                info.theta += info.spiralSpeed * dt * (1 / (percent * percent));
                ball.setTargetRadiusScale(percent);
                // The left and top cases fall through: each moves the depth toward its own wall (x
                // down to -8, y up to 6), and the guarded line below then skips the opposite move.
                // The back wall moves z toward -16.
                switch (holeWall) {
                case BACK_WALL:
                    info.z -= info.suckSpeed * dt;
                    ball.currentState.position.z = info.z;
                    ball.currentState.position.x = holeX + (float)Math.cos(info.theta) * info.r * percent;
                    ball.currentState.position.y = holeY + (float)Math.sin(info.theta) * info.r * percent;
                    break;
                case LEFT_WALL:
                    info.x -= info.suckSpeed * dt;
                case RIGHT_WALL:
                    if (holeWall == RIGHT_WALL) info.x += info.suckSpeed * dt;
                    ball.currentState.position.x = info.x;
                    ball.currentState.position.z = holeZ + (float)Math.cos(info.theta) * info.r * percent;
                    ball.currentState.position.y = holeY + (float)Math.sin(info.theta) * info.r * percent;
                    break;
                case TOP_WALL:
                    info.y += info.suckSpeed * dt;
                case BOTTOM_WALL:
                    if (holeWall == BOTTOM_WALL) info.y -= info.suckSpeed * dt;
                    ball.currentState.position.y = info.y;
                    ball.currentState.position.x = holeX + (float)Math.cos(info.theta) * info.r * percent;
                    ball.currentState.position.z = holeZ + (float)Math.sin(info.theta) * info.r * percent;
                    break;
                }
            } else if (info.exit.isReady) {
                /*
                 * The ball has successfully gotten out the exit hole.
                 */
                SoundManager.play("blackhole_out.ogg");
                info.exit.goAway();
                // Puts the ball at the exit, then one radius plus 0.01 off that wall's plane,
                // using the unscaled radius since the scale returns to 1 below.
                ball.currentState.position.set(info.exitX, info.exitY, info.exitZ);
                switch(info.exitWall) {
                case BACK_WALL:
                    ball.currentState.position.z = ball.getUnscaledTargetRadius() - 16 + 0.01f;
                    break;
                case LEFT_WALL:
                    ball.currentState.position.x = ball.getUnscaledTargetRadius() - 8 + 0.01f;
                    break;
                case RIGHT_WALL:
                    ball.currentState.position.x = 8 - ball.getUnscaledTargetRadius() - 0.01f;
                    break;
                case BOTTOM_WALL:
                    ball.currentState.position.y = ball.getUnscaledTargetRadius() - 6 + 0.01f;
                    break;
                case TOP_WALL:
                    ball.currentState.position.y = 6 - ball.getUnscaledTargetRadius() - 0.01f;
                    break;
                }
                
                // The velocity is first made to point away from the entry wall, then turned so
                // that this component points away from the exit wall. Example: in at the back with
                // (2, 0, -3) becomes (2, 0, 3); out at the left, ROTATE_Y_MINUS_90 gives (3, 0,
                // -2), moving off x = -8.
                int relationship = WALL_RELATIONSHIPS[holeWall][info.exitWall];
                // first we need to get the velocity into a known state:
                // set the velocity to go away from the incoming hole wall
                switch(holeWall) {
                case BACK_WALL:
                    info.vz = Math.abs(info.vz);
                    break;
                case LEFT_WALL:
                    info.vx = Math.abs(info.vx);
                    break;
                case RIGHT_WALL:
                    info.vx = -Math.abs(info.vx);
                    break;
                case BOTTOM_WALL:
                    info.vy = Math.abs(info.vy);
                    break;
                case TOP_WALL:
                    info.vy = -Math.abs(info.vy);
                    break;
                }
                
                // now we need to rotate based on the relationship between the walls
                switch(relationship) {
                case ROTATE_Y_90:
                {
                    float tmp = info.vx;
                    info.vx = -info.vz;
                    info.vz = tmp;
                    break;
                }
                case ROTATE_Y_MINUS_90:
                {
                    float tmp = info.vx;
                    info.vx = info.vz;
                    info.vz = -tmp;
                    break;
                }
                case ROTATE_X_90:
                {
                    float tmp = info.vy;
                    info.vy = -info.vz;
                    info.vz = tmp;
                    break;
                }
                case ROTATE_X_MINUS_90:
                {
                    float tmp = info.vy;
                    info.vy = info.vz;
                    info.vz = -tmp;
                    break;
                }
                case ROTATE_Z_90:
                {
                    float tmp = info.vx;
                    info.vx = -info.vy;
                    info.vy = tmp;
                    break;
                }
                case ROTATE_Z_MINUS_90:
                {
                    float tmp = info.vx;
                    info.vx = info.vy;
                    info.vy = -tmp;
                    break;
                }
                case FLIP_X:
                    info.vx = -info.vx;
                    break;
                case FLIP_Y:
                    info.vy = -info.vy;
                    break;
                case NO_ROTATION:
                    break;
                }
                
                // Removing the record makes getBallInfo return null for this ball, so it can be
                // pulled and caught again later.
                ball.currentState.velocity.set(info.vx, info.vy, info.vz);
                ball.setTargetRadiusScale(1);
                caughtBalls.removeElement(info);
            }
        }
    }

    /**
     * Linear search by identity; null means the ball is not caught.
     */
    private BallInfo getBallInfo(Ball ball) {
        int numBalls = caughtBalls.size();
        for (int i = 0; i < numBalls; i++) {
            BallInfo info = (BallInfo)caughtBalls.elementAt(i);
            if (info.ball == ball) return info;
        }
        return null;
    }

    public PLSavable getObjectToSave() {
        return new SaveHelper(this);
    }

    /**
     * Same registration as setupObject, plus the position, wall and any caught balls from the
     * save. The exit rectangles for those balls come from setupObject3D, which reads caughtBalls.
     */
    public void loadObject(GameRoom gameRoom, Object load) {
        room = gameRoom;
        room.addOtherUpdatable(new Updater());
        
        SaveHelper helper = (SaveHelper)load;
        holeX = helper.x;
        holeY = helper.y;
        holeZ = helper.z;
        holeWall = helper.wall;
        if (helper.caughtBalls != null) {
            caughtBalls = helper.caughtBalls;
            restoreSuckSpeeds();
        }
    }

    /**
     * suckSpeed is not stored, so it is worked out again from the remaining distance to the hole's
     * depth and the remaining swallow time.
     */
    private void restoreSuckSpeeds() {
        int numBalls = caughtBalls.size();
        for (int i = 0; i < numBalls; i++) {
            BallInfo info = (BallInfo)caughtBalls.elementAt(i);
            float dist;
            if (holeWall == BACK_WALL) {
                dist = info.z - holeZ;
            } else if (holeWall == LEFT_WALL || holeWall == RIGHT_WALL) {
                dist = info.x - holeX;
            } else {
                dist = info.y - holeY;
            }
            // A ball not yet in its spiral counts as having the whole swallowTime left.
            float remaining = info.swallowTime - Math.max(info.captureTime, 0);
            if (remaining > 0) {
                info.suckSpeed = Math.abs(dist) / remaining;
            }
        }
    }
    
    /**
     * Adapter registered through addOtherUpdatable, so that the room's update loop drives the
     * outer update.
     */
    private class Updater extends Box {
        public void update(float dt) {
            BlackHole.this.update(dt);
        }
    }
    
    /**
     * Set by setupObject or loadObject; update reads its ball list on every tick.
     */
    private GameRoom room;
    /**
     * Parent of every exit rectangle; it is created in setupObject3D.
     */
    BlackHoleRect mainRect;
    private Vector caughtBalls = new Vector();
    private float holeX, holeY, holeZ;
    /**
     * One of the wall constants, chosen by the snapping in init or restored by loadObject; it
     * selects the plane for setupInfo, updateInfo and restoreSuckSpeeds.
     */
    private int holeWall;
}
