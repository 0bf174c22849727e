/*
 * Builds the 3D scene for a game room and keeps it in step with the game. The constructor layers
 * ball effects, items, lasers, shadows and the paddle into the inherited render groups. It then
 * gives every object already in the room a 3D counterpart by calling the same creation callbacks
 * the room uses later, once this class is registered as its ObjectCreationListener. A ball hitting
 * any of the five walls adds a glow sprite on that wall, and safety panels flash when a ball hits
 * the front wall. Two preference flags decide whether the ball depth loops and the target marks
 * are attached, both here and in updatePreferences.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.Bonus;
import com.welronix.brickbreaker_demobuynow.game.BrickFragment;
import com.welronix.brickbreaker_demobuynow.game.Bullet;
import com.welronix.brickbreaker_demobuynow.game.GameRoom;
import com.welronix.brickbreaker_demobuynow.game.Item;
import com.welronix.brickbreaker_demobuynow.game.Key;
import com.welronix.brickbreaker_demobuynow.game.LaserBeamGroup;
import com.welronix.brickbreaker_demobuynow.game.Missile;
import com.welronix.brickbreaker_demobuynow.game.SafetyNetWall;
import com.welronix.brickbreaker_demobuynow.game.Special;
import com.welronix.brickbreaker_demobuynow.game.SpikeBall;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.system.Image;
import com.welronix.system.Preferences;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.Texture2D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.objects.AtlasObjectGroup;
import com.welronix.ui.objects.Group3D;
import com.welronix.ui.objects.Rectangle;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class GameRoom3D extends Room3D implements GameRoom.ObjectCreationListener {
    private GameRoom room;

    /**
     * Created by itemCreated for the first item of type above 2; until then it is null, and
     * getGemGroup returns it as it is.
     */
    protected AtlasObjectGroup gemGroup;

    /**
     * Additive blending, with source and destination factors both GL_ONE, so overlapping laser
     * beams add up in brightness.
     */
    private Group3D laserGroup = new Group3D(new OpenGLState(new OpenGLState.Changer[] { new OpenGLState.BlendingModeChanger(
            GL10.GL_ONE, GL10.GL_ONE) }));

    private BallLoops loops;

    private Texture2D wallGlowTexture;

    private String ballTexture;

    private Paddle3D paddle;

    /**
     * Holds the Item3D models for item types 0 to 2, drawn lit with gloss; GameBrick3D also puts
     * treasure items here through getItemGroup.
     */
    private Group3D itemGroup = new Group3D() {
        public void render(GL10 gl) {
            // This sets the specular, so that gems and coins will gleam.
            gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 20);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, Item3D.specularOnValue, 0);
            gl.glShadeModel(GL10.GL_FLAT);
            gl.glEnable(GL10.GL_LIGHTING);
            super.renderChildren(gl);
            // Lighting, flat shading and specular are reset after the children draw, so later
            // groups in blendedThings render unlit.
            gl.glDisable(GL10.GL_LIGHTING);
            gl.glShadeModel(GL10.GL_SMOOTH);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, Item3D.specularOffValue, 0);
        }
    };

    private BallGlow ballGlow;

    private BallTargetShadows ballTargets;

    public GameRoom3D(GameRoom room) {
        super(room);
        this.room = room;
        loops = new BallLoops(room);
        // The preference is read once here; updatePreferences attaches or detaches the loops
        // later.
        if (!Preferences.getSharedPreferences().getBoolean("ballDepthHighlightDisabled"))
            blendedThings.addChild(loops);
        blendedThings.addChild(new BallShadows(room));
        // The glow is given sortedBlendedThings rather than being added as a child here, so update
        // drives it directly.
        ballGlow = new BallGlow(room, sortedBlendedThings);

        ballTargets = new BallTargetShadows(room);
        blendedThings.addChild(itemGroup);
        blendedThings.addChild(laserGroup);

        wallGlowTexture = (Texture2D) Image.getImage(
                room.getLevel().getTheme().getWallGlowTexture()).getNativeObject();
        ballTexture = room.getLevel().getTheme().getBallTexture();

        // Objects created before this view existed get their 3D forms here; later ones arrive
        // through the listener registered below.
        Vector objects = room.getAllObjects();
        int numObjects = objects.size();
        for (int i = 0; i < numObjects; i++) {
            Object o = objects.elementAt(i);
            if (o instanceof Ball) {
                ballCreated((Ball) o);
            } else if (o instanceof Item) {
                itemCreated((Item) o);
            } else if (o instanceof Key) {
                keyCreated((Key) o);
            } else if (o instanceof Special) {
                specialCreated((Special) o);
            } else if (o instanceof Bullet) {
                bulletCreated((Bullet) o);
            } else if (o instanceof Missile) {
                missileCreated((Missile) o);
            } else if (o instanceof BrickFragment) {
                brickFragmentCreated((BrickFragment) o);
            } else if (o instanceof SpikeBall) {
                spikeBallCreated((SpikeBall) o);
            }
        }

        paddle = new Paddle3D(room, this);
        addChild(paddle);

        room.addObjectCreationListener(this);
        // Each wall listener puts the glow on that wall's plane (x = -8 or 8, y = 6 or -6, z =
        // -16) at the ball's other two coordinates, and passes a different index for each wall.
        room.addCollisionListener(GameRoom.ANY_BALL, room.getLeftWall(), new GameRoom.CollisionListener() {
            public void collided(PhysicsObject o1, PhysicsObject o2) {
                blendedThings.addChild(WallGlow.newWallGlow(o1, -8, o1.currentState.position.y,
                        o1.currentState.position.z, 2, wallGlowTexture));
            }
        });
        room.addCollisionListener(GameRoom.ANY_BALL, room.getRightWall(), new GameRoom.CollisionListener() {
            public void collided(PhysicsObject o1, PhysicsObject o2) {
                blendedThings.addChild(WallGlow.newWallGlow(o1, 8, o1.currentState.position.y,
                        o1.currentState.position.z, 3, wallGlowTexture));
            }
        });
        room.addCollisionListener(GameRoom.ANY_BALL, room.getTopWall(), new GameRoom.CollisionListener() {
            public void collided(PhysicsObject o1, PhysicsObject o2) {
                blendedThings.addChild(WallGlow.newWallGlow(o1, o1.currentState.position.x, 6,
                        o1.currentState.position.z, 0, wallGlowTexture));
            }
        });
        room.addCollisionListener(GameRoom.ANY_BALL, room.getBottomWall(), new GameRoom.CollisionListener() {
            public void collided(PhysicsObject o1, PhysicsObject o2) {
                blendedThings.addChild(WallGlow.newWallGlow(o1, o1.currentState.position.x, -6,
                        o1.currentState.position.z, 1, wallGlowTexture));
            }
        });
        room.addCollisionListener(GameRoom.ANY_BALL, room.getBackWall(), new GameRoom.CollisionListener() {
            public void collided(PhysicsObject o1, PhysicsObject o2) {
                blendedThings.addChild(WallGlow.newWallGlow(o1, o1.currentState.position.x,
                        o1.currentState.position.y, -16, 4, wallGlowTexture));
            }
        });

        blendedThings.addChild(new BrickShadows(room));
        // The target marks are appended last; updatePreferences also appends them at the end when
        // re-enabling them.
        if (!Preferences.getSharedPreferences().getBoolean("ballTargetMarksDisabled"))
            blendedThings.addChild(ballTargets);
    }

    @Override
    public void update(float elapsedTime) {
        // The glow is stepped before the inherited update.
        ballGlow.update(elapsedTime);
        super.update(elapsedTime);
    }

    public void itemCreated(Item item) {
        // Types 3 and up use the bonus gem model and are batched in the atlas group; lower types
        // each get their own Item3D model.
        if (item.getType() > 2) {
            if (gemGroup == null) {
                // Must exist before any AtlasItem3D is built, because that constructor reads
                // getGemGroup.
                gemGroup = new AtlasObjectGroup((TextureAtlas) null, 817);
                Object3D litGroup = new Object3D() {
                    public void render(GL10 gl) {
                        // This sets the specular, so that gems and coins will
                        // gleam.
                        gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 20);
                        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, Item3D.specularOnValue, 0);
                        gl.glShadeModel(GL10.GL_FLAT);
                        gl.glEnable(GL10.GL_LIGHTING);
                        // Draws gemGroup directly inside the lighting setup, so the gems are the
                        // only thing lit by this wrapper.
                        gemGroup.render(gl);
                        gl.glDisable(GL10.GL_LIGHTING);
                        gl.glShadeModel(GL10.GL_SMOOTH);
                        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, Item3D.specularOffValue, 0);
                    }
                };
                litGroup.addChild(gemGroup);
                blendedThings.addChild(litGroup);
            }
            gemGroup.addChild(new Item3D.AtlasItem3D(item, this));
        } else {
            itemGroup.addChild(new Item3D(item, this));
        }
    }

    public void keyCreated(Key key) {
        Key3D newKey = new Key3D(key, this);
        nonBlendedThings.addChild(newKey);
    }

    public void ballCreated(Ball ball) {
        // Each ball uses the theme's ball texture, read once in the constructor.
        Ball3D boundBall = new Ball3D(ball, room, this, ballTexture);
        nonBlendedThings.addChild(boundBall);
    }

    public void ballDestroyed(Ball ball) {
    }

    public void specialCreated(Special special) {
        Special3D s = new Special3D(special);
        sortedBlendedThings.addChild(s);
    }

    public void laserBeamCreated(LaserBeamGroup lasers) {
        // The beams are tied to the room's paddle.
        LaserBeam3D laser3D = new LaserBeam3D(lasers, room.getPaddle());
        laserGroup.addChild(laser3D);
    }

    public void missileCreated(Missile missile) {
        nonBlendedThings.addChild(new Missile3D(missile, this));
    }

    public void bulletCreated(Bullet bullet) {
        nonBlendedThings.addChild(new Bullet3D(bullet, this));
    }

    public void brickFragmentCreated(BrickFragment fragment) {
        nonBlendedThings.addChild(new BrickFragment3D(fragment, this));
    }

    public void levelCompleted() {
        // A 1x1 rectangle scaled to 16 by 12 spans the play area bounded by the side walls at x =
        // ±8 and the top and bottom walls at y = ±6.
        final Rectangle safetyWall = new Rectangle(1, 1);
        safetyWall.setScale(16, 12, 1);
        room.addCollisionListener(GameRoom.ANY_BALL, room.getFrontWall(), new GameRoom.CollisionListener() {
            public void collided(PhysicsObject o1, PhysicsObject o2) {
                // Finishing the running fade first means a quick second hit restarts from the
                // bright flash instead of stacking fades.
                safetyWall.finishAllActions();
                safetyWall.setColor(0.5f, 0.5f, 1, 0.5f);
                // After flashing to alpha 0.5, the panel fades back to 0.1 over 0.5 s.
                safetyWall.addAction(new FadeToAction(0.5f, safetyWall, 0.1f));
            }
        });
        // Resting look: faint blue at 10% opacity.
        safetyWall.setColor(0.5f, 0.5f, 1, 0.1f);
        blendedThings.addChild(safetyWall);
    }

    public void bonusEarned(Bonus bonus, float x, float y, float z) {
        // Shows the bonus name with its value on a second line; for example, a value of 500 adds
        // the line "+500".
        displayText(bonus.getName() + "\n+" + bonus.getValue(), x, y, z);
    }

    /**
     * Builds the same flashing front-wall panel as levelCompleted; each call adds one more panel
     * and one more collision listener.
     */
    public void addSafetyWall() {
        final Rectangle safetyWall = new Rectangle(1, 1);
        safetyWall.setScale(16, 12, 1);
        room.addCollisionListener(GameRoom.ANY_BALL, room.getFrontWall(), new GameRoom.CollisionListener() {
            public void collided(PhysicsObject o1, PhysicsObject o2) {
                safetyWall.finishAllActions();
                safetyWall.setColor(0.5f, 0.5f, 1, 0.5f);
                safetyWall.addAction(new FadeToAction(0.5f, safetyWall, 0.1f));
            }
        });
        safetyWall.setColor(0.5f, 0.5f, 1, 0.1f);
        blendedThings.addChild(safetyWall);
    }

    public Paddle3D getPaddle3D() {
        return paddle;
    }

    public void blendPaddle() {
        // Moves the paddle from its current parent into the blended group.
        paddle.removeFromParent();
        blendedThings.addChild(paddle);
    }

    public GameRoom getGameRoom() {
        return room;
    }

    public Group3D getItemGroup() {
        return itemGroup;
    }

    public void safetyWallCreated(SafetyNetWall wall) {
    }

    public void spikeBallCreated(SpikeBall spikey) {
        nonBlendedThings.addChild(new SpikeBall3D(spikey, this));
    }

    public AtlasObjectGroup getGemGroup() {
        return gemGroup;
    }

    public void updatePreferences() {
        Preferences prefs = Preferences.getSharedPreferences();
        boolean disabled = prefs.getBoolean("ballDepthHighlightDisabled");
        // Acts only when the preference disagrees with whether the loops are attached, so repeated
        // calls never add or remove twice.
        if (disabled != (loops.getParentNode() == null)) {
            if (disabled) {
                loops.removeFromParent();
            } else {
                // Index 0 puts the loops back at the front of blendedThings, where the constructor
                // first added them.
                blendedThings.insertChild(loops, 0);
            }
        }
        disabled = prefs.getBoolean("ballTargetMarksDisabled");
        // The same check applies to the target marks.
        if (disabled != (ballTargets.getParentNode() == null)) {
            if (disabled) {
                ballTargets.removeFromParent();
            } else {
                blendedThings.addChild(ballTargets);
            }
        }
    }
}
