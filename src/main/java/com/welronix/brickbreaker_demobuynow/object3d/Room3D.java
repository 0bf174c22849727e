/*
 * Builds the 3D scene for one game room. It holds five walls textured from the level's images, the
 * room's bricks and its ambient elements, and on request adds particle sprites and floating text
 * labels. Opaque content sits under nonBlendedThings. Translucent content sits under
 * blendedThings, whose state turns blending on and depth writes off. Text goes in a group with
 * face culling and depth testing off. Bricks are split between an opaque atlas group and a blended
 * atlas group kept in ascending z order, and readdBrick chooses between them from the brick's
 * visible percentage and its invisibility flag.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.AmbientElement;
import com.welronix.brickbreaker_demobuynow.game.Brick;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.Room;
import com.welronix.system.Image;
import com.welronix.ui.GLUtils;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.Texture2D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View3D;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.Move3DAction;
import com.welronix.ui.action.Scale3DAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.objects.AtlasObject;
import com.welronix.ui.objects.AtlasObjectGroup;
import com.welronix.ui.objects.Group3D;

import java.util.Vector;

public class Room3D extends Object3D {

    protected Room room;
    protected Wall3D leftWall = new Wall3D(16, 12f, 0);
    protected Wall3D rightWall = new Wall3D(16, 12f, 1);
    protected Wall3D bottomWall = new Wall3D(16, 16f, 3);
    protected Wall3D topWall = new Wall3D(16, 16f, 2);
    protected Wall3D backWall = new Wall3D(16, 12f, 4);
    protected Group3D nonBlendedThings = new Group3D();
    /**
     * Children of this group are drawn with blending enabled and without writing depth, so
     * translucent objects don't hide each other through the depth buffer.
     */
    protected Group3D blendedThings = new Group3D(new OpenGLState(new OpenGLState.Changer[] {
            new OpenGLState.BlendingChanger(true), new OpenGLState.DepthMaskChanger(false) }));
    protected Group3D wallGroup = new Group3D();
    /**
     * Every particle sprite created by the make* methods goes here rather than straight into
     * blendedThings.
     */
    protected BlendingSorter sortedBlendedThings = new BlendingSorter();
    /**
     * Floating labels ignore depth and culling, so walls and bricks never hide them.
     */
    protected Group3D textGroup = new Group3D(new OpenGLState(new OpenGLState.Changer[] {
            new OpenGLState.CullFacesChanger(false), new OpenGLState.DepthTestChanger(false) }));
    /**
     * Both brick groups start with no atlas; setBrickAtlas later gives both the same one.
     */
    protected AtlasObjectGroup brickGroup = new AtlasObjectGroup((TextureAtlas)null, 8961);
    protected AtlasObjectGroup blendedBrickGroup = new AtlasObjectGroup((TextureAtlas)null, 8961);

    /**
     * Wall textures have wrapping turned off before any wall is added. makeBricks and
     * makeAmbientElements run last because bricks and ambient elements are handed this room and
     * its groups, which must already be linked into the tree.
     */
    public Room3D(Room room) {
        super();
        this.room = room;
        Level level = room.getLevel();

        leftWall.texture = (Texture2D)Image.getImage(level.getLeftImage()).getNativeObject();
        leftWall.texture.setTextureWrap(false);
        rightWall.texture = (Texture2D)Image.getImage(level.getRightImage()).getNativeObject();
        rightWall.texture.setTextureWrap(false);
        bottomWall.texture = (Texture2D)Image.getImage(level.getFloorImage()).getNativeObject();
        bottomWall.texture.setTextureWrap(false);
        topWall.texture = (Texture2D)Image.getImage(level.getCeilingImage()).getNativeObject();
        topWall.texture.setTextureWrap(false);
        backWall.texture = (Texture2D)Image.getImage(level.getRearImage()).getNativeObject();
        backWall.texture.setTextureWrap(false);

        // nonBlendedThings is added before blendedThings, so opaque content comes first among this
        // object's children.
        this.addChild(nonBlendedThings);

        wallGroup.addChild(leftWall);
        wallGroup.addChild(rightWall);
        wallGroup.addChild(topWall);
        wallGroup.addChild(bottomWall);
        wallGroup.addChild(backWall);
        nonBlendedThings.addChild(wallGroup);

        blendedThings.addChild(sortedBlendedThings);
        blendedThings.addChild(textGroup);
        this.addChild(blendedThings);

        nonBlendedThings.addChild(brickGroup);
        blendedThings.addChild(blendedBrickGroup);

        makeBricks();
        makeAmbientElements();

    }

    public void setBrickAtlas(TextureAtlas atlas) {
        brickGroup.setAtlas(atlas);
        blendedBrickGroup.setAtlas(atlas);
    }

    /**
     * Walks the room's brick Vector in index order, calling makeBrick once per brick; an empty
     * Vector yields no bricks.
     */
    private void makeBricks() {
        Vector bricks = room.getBricks();
        int count = bricks.size();
        for (int i = 0; i < count; i++) {
            Brick brick = (Brick)bricks.elementAt(i);
            makeBrick(brick);
        }
    }

    /**
     * Each element receives this room and sets up its own 3D objects through it.
     */
    private void makeAmbientElements() {
        Vector ambientElements = room.getAmbientElements();
        int count = ambientElements.size();
        for (int i = 0; i < count; i++) {
            AmbientElement element = (AmbientElement)ambientElements.elementAt(i);
            element.setupObject3D(this);
        }
    }

    /**
     * Three cases. A fully visible brick not flagged invisible is left as the constructor placed
     * it. A brick at 0 visibility that is flagged invisible is detached from its parent. Any other
     * brick reaches readdBrick past both of its early exits and so is inserted into the blended
     * group.
     */
    protected void makeBrick(Brick brick) {
        GameBrick3D brick3D = new GameBrick3D(brick, this, brickGroup);
        if (!(brick3D.getVisiblePercent() == 1f && !brick.isInvisible())) {
            if (brick3D.getVisiblePercent() == 0f && brick.isInvisible()) {
                brick3D.removeFromParent();
            } else {
                readdBrick(brick3D, brick);
            }
        }
    }

    public BlendingSorter getBlendingSorter() {
        return sortedBlendedThings;
    }

    public Group3D getBlendedThings() {
        return blendedThings;
    }

    // ie particles
    public void makeMissileExhaust(float x, float y, float z) {
        Sprite3D smoke = new MissileExhaust();
        smoke.setPosition(x, y, z);
        sortedBlendedThings.addChild(smoke);
    }

    /**
     * Creates complexity sprites, all at the same point; zero or a negative value creates none.
     */
    public void makeExplosion(float x, float y, float z, int complexity) {
        for (int i = 0; i < complexity; i++) {
            Sprite3D explosion = new Explosion();
            explosion.setPosition(x, y, z);
            sortedBlendedThings.addChild(explosion);
        }
    }

    public void makeSmoke(float x, float y, float z, int complexity) {
        makeSmoke(x, y, z, complexity, false);
    }

    /**
     * Dark smoke uses "smoke.png", light smoke "smoke_light.png". The image name is set on each
     * sprite after it joins sortedBlendedThings.
     */
    public void makeSmoke(float x, float y, float z, int complexity, boolean dark) {
        String imageName;
        if (dark) {
            imageName = "smoke.png";
        } else {
            imageName = "smoke_light.png";
        }
        for (int i = 0; i < complexity; i++) {
            Sprite3D smoke = new Smoke();
            smoke.setPosition(x, y, z);
            sortedBlendedThings.addChild(smoke);
            smoke.setImageName(imageName);
        }
    }

    /**
     * Opaque bricks are simply appended to brickGroup, and hidden invisible bricks are skipped.
     * Partly visible ones are kept in blendedBrickGroup sorted by ascending z.
     */
    public void readdBrick(Brick3D brick3D, Brick brick) {
        if (brick3D.getVisiblePercent() == 1f && !brick.isInvisible()) {
            brickGroup.addChild(brick3D);
            return;
        } else if (brick3D.getVisiblePercent() == 0f && brick.isInvisible()) {
            // don't re-add invisible ones that are not supposed to be visible...
            return;
        }
        // Linear search for the first child whose z is at least this brick's z. With children at z
        // -3, -1, 2 and a brick at -1, i stops at 1, so the brick goes ahead of the existing -1.
        // An empty group gives index 0.
        Vector v = blendedBrickGroup.getChildrenNodes();
        int count = v.size();
        int i = 0;
        float z = brick3D.getZ();
        for (; i < count; i++) {
            AtlasObject other = (AtlasObject)v.elementAt(i);
            if (other.getZ() >= z)
                break;
        }
        blendedBrickGroup.insertChild(brick3D, i);
    }

    /**
     * Static scratch arrays shared by every Room3D and overwritten on each displayText call.
     */
    private static final float[] outputCoordinates = new float[4];
    private static final int[] viewBounds = new int[4];

    /**
     * Shows text that pops in, rises and fades out at (x, y, z). Before placing it, the label is
     * nudged so that it stays inside the viewport. The label's four corners are tested in turn:
     * bottom-left, bottom-right, top-right, top-left. Only the first corner found outside the
     * viewport, or one that fails to project, is corrected, because the tests form an else-if
     * chain.
     */
    public void displayText(String text, float x, float y, float z) {
        final Label3D label = new Label3D(text);
        View3D view = getView();
        float[] proj = view.getProjection();
        float[] mv = view.getModelView();
        // Viewport in the x, y, width, height order gluProject expects. In window coordinates,
        // viewBounds[1] is the lower edge.
        viewBounds[0] = view.getX();
        viewBounds[1] = view.getY();
        viewBounds[2] = view.getWidth();
        viewBounds[3] = view.getHeight();

        // The label's local bounds are multiplied by its x scale to get room units, and the same
        // factor is used for both axes.
        float scaleFactor = label.getScaleX();
        if (!GLUtils.gluProject(label.getMinX() * scaleFactor + x, label.getMinY() * scaleFactor + y, z, mv, proj,
                viewBounds, outputCoordinates) || outputCoordinates[0] < viewBounds[0] || outputCoordinates[1] < viewBounds[1]) {
            // Unprojects the viewport's bottom-left corner at the label's z, then shifts the label
            // so its min corner lands there. x and y only ever increase here, so the text is
            // pushed right or up and never pulled back out.
            GLUtils.Unprojector un = new GLUtils.Unprojector(mv, proj, viewBounds);
            un.unproject(viewBounds[0], viewBounds[1], Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, z, outputCoordinates);
            float newX = outputCoordinates[0] - label.getMinX() * scaleFactor;
            float newY = outputCoordinates[1] - label.getMinY() * scaleFactor;
            if (newX > x)
                x = newX;
            if (newY > y)
                y = newY;
        } else if (!GLUtils.gluProject(x + label.getMaxX() * scaleFactor, y + label.getMinY() * scaleFactor, z, mv, proj,
                viewBounds, outputCoordinates)
                || outputCoordinates[0] > viewBounds[0] + viewBounds[2] || outputCoordinates[1] < viewBounds[1]) {
            // Bottom-right case: x may only decrease and y only increase, keeping the max-x/min-y
            // corner on the viewport's lower-right corner.
            GLUtils.Unprojector un = new GLUtils.Unprojector(mv, proj, viewBounds);
            un.unproject(viewBounds[0] + viewBounds[2], viewBounds[1], Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, z,
                    outputCoordinates);
            float newX = outputCoordinates[0] - label.getMaxX() * scaleFactor;
            float newY = outputCoordinates[1] - label.getMinY() * scaleFactor;
            if (newX < x)
                x = newX;
            if (newY > y)
                y = newY;
        } else if (!GLUtils.gluProject(x + label.getMaxX() * scaleFactor, y + label.getMaxY() * scaleFactor, z, mv, proj,
                viewBounds, outputCoordinates)
                || outputCoordinates[0] > viewBounds[0] + viewBounds[2] || outputCoordinates[1] > viewBounds[1] + viewBounds[3]) {
            // Top-right case: both x and y may only decrease.
            GLUtils.Unprojector un = new GLUtils.Unprojector(mv, proj, viewBounds);
            un.unproject(viewBounds[0] + viewBounds[2], viewBounds[1] + viewBounds[3], Float.NEGATIVE_INFINITY,
                    Float.NEGATIVE_INFINITY, z, outputCoordinates);
            float newX = outputCoordinates[0] - label.getMaxX() * scaleFactor;
            float newY = outputCoordinates[1] - label.getMaxY() * scaleFactor;
            if (newX < x)
                x = newX;
            if (newY < y)
                y = newY;
        } else if (!GLUtils.gluProject(x + label.getMinX() * scaleFactor, y + label.getMaxY() * scaleFactor, z, mv, proj,
                viewBounds, outputCoordinates)
                || outputCoordinates[0] < viewBounds[0] || outputCoordinates[1] > viewBounds[1] + viewBounds[3]) {
            // Top-left case: x may only increase and y only decrease.
            GLUtils.Unprojector un = new GLUtils.Unprojector(mv, proj, viewBounds);
            un.unproject(viewBounds[0], viewBounds[1] + viewBounds[3], Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, z,
                    outputCoordinates);
            float newX = outputCoordinates[0] - label.getMinX() * scaleFactor;
            float newY = outputCoordinates[1] - label.getMaxY() * scaleFactor;
            if (newX > x)
                x = newX;
            if (newY < y)
                y = newY;
        }

        label.setPosition(x, y, z);

        // Starts fully transparent so the fade-in is visible from the first frame.
        label.getWrappedView().setOpacity(0f);
        // The composite groups a 0.3-second scale and fade-in, a 2-second rise of one unit in y,
        // and a 1-second wait followed by a 0.7-second fade-out. After that, the sequence's
        // Runnable detaches the label; label is final so the anonymous class can capture it.
        label.addAction(new SequenceAction(new CompositeAction(new Scale3DAction(0.3f, label, 0.0f, 1.0f, 2.0f, 1.0f, true),
                new FadeToAction(0.3f, label.getWrappedView(), 1.0f), new Move3DAction(2.0f, label, new float[][] {
                        { x, x }, { y, 1 + y }, { z, z } }, false, true, false), new SequenceAction(new WaitAction(1.0f),
                        new FadeToAction(0.7f, label.getWrappedView(), 0.0f))), new CallFunctionAction(new Runnable() {
            public void run() {
                label.removeFromParent();
            }
        })));
        textGroup.addChild(label);
    }

    public Group3D getNonblendedThings() {
        return nonBlendedThings;
    }

    public AtlasObjectGroup getBlendedBricks() {
        return blendedBrickGroup;
    }

}
