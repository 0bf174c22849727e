/*
 * Shows one room of the level being edited as a 3D scene and turns touches on it into brick edits.
 * Each touch event is handed to the active tool. The add tool paints or erases bricks on the
 * cursor layer, with one undo group per stroke; the edit tool toggles, moves and clears a
 * selection of bricks. Picking always runs in the same order: a world coordinate along the viewing
 * axis is fixed to a layer, convertPoint intersects the touch ray with that plane into
 * objX/objY/objZ, and convertObjectCoordinatesToGrid turns that point into brickX/brickY/brickZ.
 * These fields and the selection set are shared by both tools and by getTouchedBrick, which
 * overwrites them as it searches.
 */
package com.welronix.brickbreaker_demobuynow.editor.views;

import com.welronix.brickbreaker_demobuynow.Notifier;
import com.welronix.brickbreaker_demobuynow.editor.UndoManager;
import com.welronix.brickbreaker_demobuynow.editor.UndoManager.Undoable;
import com.welronix.brickbreaker_demobuynow.editor.object3d.EditorBrick3D;
import com.welronix.brickbreaker_demobuynow.editor.object3d.EditorRoom3D;
import com.welronix.brickbreaker_demobuynow.game.BrickInfo;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.Room;
import com.welronix.brickbreaker_demobuynow.scene.LevelEditorScene;
import com.welronix.system.layout.Layout;
import com.welronix.ui.GLUtils.Unprojector;
import com.welronix.ui.View3D;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TouchEvent.Touch;
import com.welronix.util.IterableVector;
import com.welronix.util.Point;
import com.welronix.util.Set;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class RoomPreviewView extends View3D
{
	private LevelEditorScene scene;
	private Level level;
	private EditorRoom3D room3D;
	/**
	 * Bricks currently selected. Both tools, selectAll, clear and resetDisplay read or change this
	 * same set.
	 */
	private Set selection = new Set();
	/**
	 * Template for bricks the add tool places. It is copied for each new brick and replaced when
	 * the theme notifies or when the add tool is chosen while bricks are selected.
	 */
	private BrickInfo prototypeBrick;
	private UndoManager undoManager;
	
	/** X position of the brick intersected by the last touch location */
	private int brickX;
	/** Y position of the brick intersected by the last touch location */
	private int brickY;
	/** Z position of the brick intersected by the last touch location */
	private int brickZ;
	/** Index of the cursor plane along the viewing axis */
	private int cursor;
	/** view mode -- front, right or top */
	public final static int VIEW_FRONT = 0;
    public final static int VIEW_RIGHT = 1;
    public final static int VIEW_TOP = 2;
    public final static int VIEW_MODE_COUNT = 3;
	/**
	 * Chooses which world axis the cursor layer fixes: z for front, x for right, y for top.
	 */
	private int viewMode = VIEW_FRONT;
	/**
	 * Cached level extents in cells, refreshed by recomputeSizes and used for clamping and layer
	 * loops.
	 */
	private int levelWidth;
	private int levelHeight;
	private int levelDepth;
	/**
	 * World point from the latest unprojection. It is written by the picking methods and read by
	 * grid conversion and by the edit tool's drag.
	 */
	private float objX, objY, objZ;
	/**
	 * World size of one grid cell on each axis, set by recomputeSizes.
	 */
	private float brickWidth;
	private float brickHeight;
	private float brickDepth;
	
	/**
	 * Receives touch events forwarded from the view. setActiveTool calls deactivate on the old
	 * tool and activate on the new one.
	 */
	private static interface Tool
	{
		public boolean touchDown(Touch[] touches, TouchEvent event);
		public boolean touchMove(Touch[] touches, TouchEvent event);
		public boolean touchUp(Touch[] touches, TouchEvent event);
		public boolean touchCancel(Touch[] touches, TouchEvent event);
		
		public void activate();
		public void deactivate();
	}
	
	/**
	 * Paints bricks along a drag. The first cell the stroke touches decides its mode. If that cell
	 * holds a brick that mostly equals the prototype, the brick is removed and the stroke only
	 * removes from then on. Otherwise a brick is added, replacing any other overlapping brick, and
	 * the stroke only adds.
	 */
	private final Tool ADD_BRICK_TOOL = new Tool()
	{
		/** X position of the brick intersected by the last touch location */
		private int lastX = -1;
		/** Y position of the brick intersected by the last touch location */
		private int lastY;
		/** Z position of the brick intersected by the last touch location */
		private int lastZ;
		/** Whether the current drag only adds bricks */
		private boolean addOnly;
		/** Whether the current drag only removes bricks */
		private boolean removeOnly;
		// Set by activate so that the first valid placement after switching tools drops the old
		// selection.
		private boolean selectionNeedsClear;
		
		public boolean touchDown(Touch[] touches, TouchEvent event)
		{
			begin(touches);
			return true;
		}
			
		public boolean touchMove(Touch[] touches, TouchEvent event)
		{
			addBrick(touches);
			return true;
		}
		
		public boolean touchUp(Touch[] touches, TouchEvent event)
		{
			end(touches);
			return true;
		}
		
		public boolean touchCancel(Touch[] touches, TouchEvent event)
		{ 
			// Passing null closes the undo group without handling the point where the touch was
			// cancelled.
			end(null); 
			return true;
		}
		
		private void begin(Touch[] touches)
		{
			lastX = -1;
			lastY = -1;
			lastZ = -1;
			addOnly = false;
			removeOnly = false;
			
			// Paired with endUndoGrouping in end, so every brick changed during one stroke is
			// undone as a single step.
			undoManager.beginUndoGrouping();
			addBrick(touches);
		}
		
		private void end(Touch[] touches)
		{
			if(touches != null)
				addBrick(touches);
			lastX = -1;
			lastY = -1;
			lastZ = -1;
			undoManager.endUndoGrouping();
		}
		
		@Override
		public void activate()
		{
			selectionNeedsClear = true;
		}
		
		@Override
		public void deactivate()
		{
			
		}
		
		private void addBrick(Touch[] touches)
		{
			if(findObjectCoordinates(touches))
			{
				convertObjectCoordinatesToGrid();
				// Skips repeat events while the finger stays in the same cell, so a cell is not
				// handled twice in a row.
				if (brickX != lastX || brickY != lastY || brickZ != lastZ) {
					// The whole prototype box must fit in the level. For example, with a level 10
					// wide and a prototype 2 wide, brickX may be at most 8.
					if (brickX >= 0 && brickY >= 0 && brickZ >= 0 &&
							brickX + prototypeBrick.width <= level.getWidth() &&
							brickY + prototypeBrick.height <= level.getHeight() &&
							brickZ + prototypeBrick.depth <= level.getDepth()) {
						lastX = brickX;
						lastY = brickY;
						lastZ = brickZ;
						final BrickInfo existingBrick = level.getBrickIntersecting(brickX, brickY, brickZ, prototypeBrick.width, prototypeBrick.height, prototypeBrick.depth);
						boolean addBrick = true;
						if(selectionNeedsClear)
						{
							selectionNeedsClear = false;
							selection.clear();
						}
						if(!removeOnly)
						{
							final BrickInfo b = new BrickInfo(prototypeBrick);
							b.x = brickX;
							b.y = brickY;
							b.z = brickZ;
							if(existingBrick != null)
							{
								// An existing brick is always removed here. A new brick replaces
								// it unless the stroke is not yet add-only and the two mostly
								// match, in which case the tap just removes it.
								if(addOnly || !b.mostlyEquals(existingBrick))
									addBrick = true;
								else
									addBrick = false;
								level.removeBrick(existingBrick);
								selection.remove(existingBrick);
								// Undoing puts the removed brick back and reselects it.
								undoManager.registerUndo(new Undoable() {
									public void undo(UndoManager inManager) {
										level.addBrick(existingBrick);
										selection.add(existingBrick);
									}
								});
							}
							if(addBrick)
							{
								level.addBrick(b);
								selection.add(b);
								undoManager.registerUndo(new Undoable() {
									public void undo(UndoManager inManager) {
										level.removeBrick(b);
										selection.remove(b);
									}
								});
								// Later cells of this stroke keep adding, replacing whatever they
								// overlap.
								addOnly = true;
								undoManager.setActionName("Add Bricks");
							}
							else
							{
								// Later cells of this stroke only delete.
								removeOnly = true;
								undoManager.setActionName("Remove Bricks");
							}
						}
						else
						{
							if(existingBrick != null)
							{
								level.removeBrick(existingBrick);
								selection.remove(existingBrick);
								undoManager.registerUndo(new Undoable() {
									public void undo(UndoManager inManager) {
										level.addBrick(existingBrick);
										selection.add(existingBrick);
									}
								});
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Tapping a brick toggles it in the selection. Dragging that starts on a brick moves the whole
	 * selection by whole cells. Touching empty space clears the selection.
	 */
	private final Tool EDIT_BRICK_TOOL = new Tool()
	{
		// Distance in view pixels on either axis before a touch counts as a drag instead of a tap.
		private static final int MOVE_THRESHOLD = 10;
		private boolean moving;
		/** Screen coordinate where the tool was last touched.	*/
		private int downX;
		/** Screen coordinate where the tool was last touched.	*/
		private int downY;
		/** Grid offset moved so far in the current drag */
		private int movedX, movedY, movedZ;
		/** Grid x, y, and z extents of the current selection */
		int maxGX, maxGY, maxGZ, minGX, minGY, minGZ;
		/** World coordinate where the last drag was started. */
		private float downWorldX, downWorldY, downWorldZ;
		/** The brick that was clicked on when touching down */
		private BrickInfo downBrick;
		private long lastTimestamp;
		private static final int DOUBLE_TAP_THRESHOLD = 500;
		
		public boolean touchDown(Touch[] touches, TouchEvent event)
		{
			long timestamp = event.getTimestamp();
			if(timestamp - lastTimestamp < DOUBLE_TAP_THRESHOLD)
			{
			}
			lastTimestamp = timestamp;
			
			// The brick under the finger, found by searching layers from the cursor away from the
			// camera.
			downBrick = getTouchedBrick(touches);
			Point where = touches[0].getLocationInViewCopy(RoomPreviewView.this);
			downX = where.getX();
			downY = where.getY();
			movedX = movedY = movedZ = 0;
			moving = false;
			if(downBrick != null)
			{
				// Records the world point of the touch as the origin that later moves measure
				// their offset from.
				findObjectCoordinates(touches, downBrick.getX(), downBrick.getY(), downBrick.getZ());
				downWorldX = objX;
				downWorldY = objY;
				downWorldZ = objZ;
			}
			else
			{
				// A touch on empty space un-highlights every selected brick before the set is
				// emptied.
				for(Enumeration it = Collections.enumeration(selection); it.hasMoreElements();)
				{
					BrickInfo b = (BrickInfo)it.nextElement();
					EditorBrick3D brick3D = room3D.getBrick3D(b);
					if(brick3D != null)
						brick3D.setSelected(false);
				}
				selection.clear();
			}
			return true;
		}
		
		public boolean touchMove(Touch[] touches, TouchEvent event)
		{
			Point where = touches[0].getLocationInViewCopy(RoomPreviewView.this);
			int x = where.getX();
			int y = where.getY();
			int dX = x - downX;
			int dY = y - downY;
			if(!moving)
			{
				// Once the threshold is passed, the touch stays a drag until the next touchDown.
				moving = Math.abs(dX) > MOVE_THRESHOLD || Math.abs(dY) > MOVE_THRESHOLD;
			}
			if(moving)
			{
				if(downBrick != null)
				{
					findObjectCoordinates(touches, downBrick.getX(), downBrick.getY(), downBrick.getZ());
					// Offset in whole cells since the drag began, minus the cells already applied,
					// so only the new part is moved. For example, with brickWidth 2, objX 5 past
					// the origin and movedX 1, dgx = 2 - 1 = 1. The y and z offsets divide by
					// negative sizes because grid y and z grow as world y and z fall.
					int dgx = (int)((objX - downWorldX)/brickWidth) - movedX;
					int dgy = (int)((objY - downWorldY)/-brickHeight) - movedY;
					int dgz = (int)((objZ - downWorldZ)/-brickDepth) - movedZ;

					// don't let the selection be moved off the grid.
					if (minGX + dgx < 0)
						dgx = -minGX;
					// Clamps the move so the selection's bounding box stays in the level; the max
					// extents are exclusive. For example, with levelWidth 10, maxGX 9 and dgx 3,
					// dgx becomes 1.
					if (maxGX + dgx > levelWidth)
						dgx = levelWidth - maxGX;
					if (minGY + dgy < 0)
						dgy = -minGY;
					if (maxGY + dgy > levelHeight)
						dgy = levelHeight - maxGY;
					if (minGZ + dgz < 0)
						dgz = -minGZ;
					if (maxGZ + dgz > levelDepth)
						dgz = levelDepth - maxGZ;
					
					// Nothing is left to move once clamping cancels every axis.
					if (dgx == 0 && dgy == 0 && dgz == 0)
						return true;
					
					boolean canMove = true;
					for(Enumeration it = Collections.enumeration(selection); it.hasMoreElements();)
					{
						BrickInfo b = (BrickInfo)it.nextElement();
						// Each selected brick's shifted box is tested. One hit stops the move, so
						// either the whole selection moves or none of it does.
						BrickInfo intersection = level.getBrickIntersecting(b.x + dgx, b.y + dgy, b.z + dgz, b.width, b.height, b.depth, selection);

						if(intersection != null)
						{
							canMove = false;
							break;
						}
					}
					if(canMove)
					{
						movedX += dgx;
						movedY += dgy;
						movedZ += dgz;
						for(Enumeration it = Collections.enumeration(selection); it.hasMoreElements();)
						{
							BrickInfo b = (BrickInfo)it.nextElement();
							// Taken out of the level grid before its coordinates change and put
							// back after, so the grid matches the new position.
							level.removeBrickFromGrid(b);
							b.x += dgx;
							b.y += dgy;
							b.z += dgz;
							level.addBrickToGrid(b);
							room3D.getBrick3D(b).updatePosition();
						}
						// Keeps the extents in step with the moved selection for the next clamp.
						recalculateExtents();
					}
					return true;
				}
				
			}
			return true;
		}
		
		public boolean touchUp(Touch[] touches, TouchEvent event)
		{
			// Only a tap, not a drag, on a brick toggles its membership and highlight.
			if(!moving && downBrick != null)
			{
				EditorBrick3D brick3D = room3D.getBrick3D(downBrick);
				if(selection.contains(downBrick))
				{
					selection.remove(downBrick);
					brick3D.setSelected(false);
				}
				else
				{
					selection.add(downBrick);
					brick3D.setSelected(true);
				}
				recalculateExtents();
			}
			return true;
		}
		
		public boolean touchCancel(Touch[] touches, TouchEvent event)
		{
			return true;
		}
		
		// Grid bounding box of the selection, min inclusive and max exclusive. For example, bricks
		// at x=2 width 2 and x=5 width 1 give minGX 2 and maxGX 6. An empty selection leaves the
		// previous values in place.
		private void recalculateExtents()
		{
			Enumeration it = Collections.enumeration(selection);
			if(it.hasMoreElements())
			{
				BrickInfo b = (BrickInfo)it.nextElement();
				minGX = b.x;
				maxGX = b.x + b.width;
				minGY = b.y;
				maxGY = b.y + b.height;
				minGZ = b.z;
				maxGZ = b.z + b.depth;
			
				while(it.hasMoreElements())
				{
					b = (BrickInfo)it.nextElement();
					if (b.x < minGX)
						minGX = b.x;
					if (b.x + b.width > maxGX)
						maxGX = b.x + b.width;
					if (b.y < minGY)
						minGY = b.y;
					if (b.y + b.height > maxGY)
						maxGY = b.y + b.height;
					if (b.z < minGZ)
						minGZ = b.z;
					if (b.z + b.depth > maxGZ)
						maxGZ = b.z + b.depth;
				}
			}
		}
		
		// Highlights every selected brick and computes extents so that drags clamp correctly.
		@Override
		public void activate()
		{
			for(Enumeration it = Collections.enumeration(selection); it.hasMoreElements();)
			{
				BrickInfo b = (BrickInfo)it.nextElement();
				room3D.getBrick3D(b).setSelected(true);
			}
			recalculateExtents();
		}
		
		@Override
		public void deactivate()
		{
			for(Enumeration it = Collections.enumeration(selection); it.hasMoreElements();)
			{
				BrickInfo b = (BrickInfo)it.nextElement();
				room3D.getBrick3D(b).setSelected(false);
			}
		}
	};
	
	/**
	 * Starts on the add tool without calling activate, so selectionNeedsClear begins false.
	 */
	private Tool activeTool = ADD_BRICK_TOOL;
	
	/**
	 * Builds the 3D room, camera and sizes before listening to the level. The listener is
	 * registered under id 3. Every event it gets refreshes the prototype and rebuilds the display,
	 * and only event id 2 also recomputes cell sizes.
	 */
	public RoomPreviewView(LevelEditorScene inScene, Room inRoom)
	{
		scene = inScene;
		level = scene.getLevel();
		room3D = new EditorRoom3D(inRoom);
		addChild(room3D);
		room3D.setBrickAtlas(level.getTheme().getBrickAtlas());
		setupNode();
		setFieldOfViewAngle(60.0f);
		setCameraTarget(0, 0, -1, true);
		prototypeBrick = new BrickInfo(scene.getLevel().getTheme().getPrototypeBrick(null));
		undoManager = scene.getUndoManager();
		
		recomputeSizes();
		
		level.notifier.addListener(3, new Notifier.Listener()
		{
			public void eventOccurred(Object sender, int eventID, Object userData)
			{
				prototypeBrick = new BrickInfo(scene.getLevel().getTheme().getPrototypeBrick(null));
				resetDisplay();
				if(eventID == 2)
				{
					recomputeSizes();
				}
			}
		});
	}
	
	/**
	 * Points the camera along one axis and moves the room's cursor to the last touched cell on
	 * that axis. The view's own cursor field is left unchanged. zoomToFit then places the camera.
	 */
	public void setViewMode(int inMode)
	{
		viewMode = inMode;
		room3D.setViewMode(inMode);
		switch(inMode)
		{
			case VIEW_RIGHT:
				setCameraTarget(-1, 0, 0, true);
				setUp(0, 1, 0);
				room3D.setCursor(brickX);
				break;
			case VIEW_TOP:
				setCameraTarget(0, -1, 0, true);
				setUp(-1, 0, 0);
				room3D.setCursor(brickY);
				break;
			case VIEW_FRONT: 
			default:
				setUp(0, 1, 0);
				setCameraTarget(0, 0, -1, true);
				room3D.setCursor(brickZ);
		}
		this.zoomToFit();
	}
	private void recomputeSizes()
	{
		levelWidth = level.getWidth();
		levelHeight = level.getHeight();
		levelDepth = level.getDepth();

		// For example, a level 8 cells wide gives brickWidth 16/8 = 2 world units.
		this.brickWidth = 16.0f / levelWidth;
		this.brickHeight = 12.0f / levelHeight;
		this.brickDepth = 13.0f / levelDepth;
	}
	
	private void setupNode()
	{
		Layout.getDefaultLayout().getChildDictionary("leveleditor.RoomPreviewView", true);
	}
	
	/**
	 * fieldX and fieldY are half-extents of the area to show. Distance = half-extent / tan(half
	 * the field of view). With 60 degrees the half angle is 30, tan is about 0.577, and fieldY 6
	 * gives about 10.39. The x distance also divides by the aspect ratio. Taking the larger
	 * distance makes both fit; at aspect 4:3, both are about 10.39.
	 */
	public void zoomToFit()
	{
		float fieldX, fieldY;
		switch(getViewMode())
		{
			case VIEW_RIGHT:
				fieldY = 6;
				fieldX = 8;
				break;
			case VIEW_TOP:
				fieldX = 8;
				fieldY = 8;
				break;
			case VIEW_FRONT:
			default:
				fieldY = 6;
				fieldX = 8;
				break;
		}
		// Dividing the angle by 360 and multiplying by pi gives half the angle in radians.
		float fieldOfViewRadians = getFieldOfViewAngle() / 360f * (3.1415927f);
		float distanceY = fieldY / (float)Math.tan(fieldOfViewRadians);
		float aspectRatio = (float)getWidth() / getHeight();
		float distanceX = fieldX / ((float)Math.tan(fieldOfViewRadians) * aspectRatio);
		
		switch(getViewMode())
		{
			case VIEW_RIGHT:
				// The right and top cameras are offset from the box faces at x=8 and y=6.
				setCameraLocation(8.0f + Math.max(distanceY, distanceX), 0, -8);
				break;
			case VIEW_TOP:
				setCameraLocation(0, 6.0f + Math.max(distanceY, distanceX), -8);
				break;
			case VIEW_FRONT:
			default:
				setCameraLocation(0, 0, Math.max(distanceY, distanceX));
				break;
		}
	}
	
	/**
	 * Layer index along the viewing axis, read by findObjectCoordinates and getTouchedBrick.
	 */
	public void setCursor(int inZ)
	{
		cursor = inZ;
		room3D.setCursor(inZ);
	}
	
	public int getCursor()
	{
		return cursor;
	}
	
	/**
	 * Id 0 selects the add tool and any other id selects the edit tool. Choosing add while bricks
	 * are selected makes the first brick the set enumerates the prototype. Activation hooks run
	 * only on a real change.
	 */
	public void setActiveTool(int toolID)
	{
		Tool newTool;
		switch(toolID)
		{
			case 0:
				if(selection.size() > 0)
				{
					Enumeration it = Collections.enumeration(selection);
					BrickInfo newProtoBrick = (BrickInfo)it.nextElement();
					prototypeBrick = newProtoBrick;
				}
				newTool = ADD_BRICK_TOOL;
				break;
			default:
				newTool = EDIT_BRICK_TOOL;
		}
		if(newTool != activeTool)
		{
			activeTool.deactivate();
			activeTool = newTool;
			newTool.activate();
		}
	}
	
	/** interprets objX, objY, and objZ for this view mode, and
	 * converts them to brickX, brickY, and brickZ. */
	private void convertObjectCoordinatesToGrid()
	{ 
		// World box: x runs from -8 to 8, y from 6 down to -6, and z from -3 down to -16. For
		// example, brickWidth 2 and objX -3 give (5)/2 = 2.5, which truncates to cell 2.
		brickX = (int)((objX + 8f) / brickWidth);
		brickY = (int)((6f - objY) / brickHeight);
		brickZ = (int)((-objZ - 3f) / brickDepth);
	}
	
	public boolean touchDown(Touch[] touches, TouchEvent event)
	{
		return activeTool.touchDown(touches, event);
	}
	
	public boolean touchMove(Touch[] touches, TouchEvent event)
	{
		return activeTool.touchMove(touches, event);
	}
	
	public boolean touchUp(Touch[] touches, TouchEvent event)
	{
		return activeTool.touchUp(touches, event);
	}
	
	@Override
	public boolean touchCancel(Touch[] touches, TouchEvent event)
	{
		return activeTool.touchCancel(touches, event);
	}

	/**
	 * Unprojects the point at depth 0 and depth 1 to get a ray. It then intersects that ray with
	 * the plane whose coordinate is already stored for this view mode and overwrites the other two
	 * coordinates.
	 */
	private void convertPoint(float x, float y)
	{
		float[] projection = getProjection();
		float[] modelView = getModelView();
		int[] viewport = new int[] { 0, 0, getWidth(), getHeight()};
		// Flips y from the view's top-left origin to the viewport's bottom-left origin.
		y = viewport[3] - y - 1;
		Unprojector unprojector = new Unprojector(modelView, projection, viewport);
		float[] worldCoords = new float[3];
		unprojector.unproject(x, y, 0, worldCoords);
		float nearX = worldCoords[0];
		float nearY = worldCoords[1];
		float nearZ = worldCoords[2];
		unprojector.unproject(x, y, 1, worldCoords);
		float dirX = worldCoords[0] - nearX;	// delta near->far
		float dirY = worldCoords[1] - nearY;
		float dirZ = worldCoords[2] - nearZ;
		float lerp;
		switch(viewMode)
		{
			case VIEW_FRONT:
				lerp = (objZ - nearZ) / dirZ;
				objX = nearX + dirX * lerp;
				objY = nearY + dirY * lerp;
				break;
			case VIEW_RIGHT:
				lerp = (objX - nearX) / dirX;
				objZ = nearZ + dirZ * lerp;
				objY = nearY + dirY * lerp;
				break;
			case VIEW_TOP:
				lerp = (objY - nearY) / dirY;
				objX = nearX + dirX * lerp;
				objZ = nearZ + dirZ * lerp;
		}
	}
	
	/** Returns the topmost BrickInfo whose screen-space overlaps with the given
	 * touches, or null otherwise. 
	 */
	public BrickInfo getTouchedBrick(Touch[] touches)
	{
		if (touches == null || touches.length == 0)
			return null;
		Touch touch = touches[0];
		BrickInfo result;
		Point where = touch.getLocationInViewCopy(this);
		float x = where.getXf();
		float y = where.getYf();
		
		float[] projection = getProjection();
		float[] modelView = getModelView();
		int[] viewport = new int[] { 0, 0, getWidth(), getHeight()};
		y = viewport[3] - y - 1;
		Unprojector unprojector = new Unprojector(modelView, projection, viewport);
		float[] worldCoords = new float[3];
		unprojector.unproject(x, y, 0, worldCoords);
		float nearX = worldCoords[0];
		float nearY = worldCoords[1];
		float nearZ = worldCoords[2];
		unprojector.unproject(x, y, 1, worldCoords);
		float dirX = worldCoords[0] - nearX;	// delta near->far
		float dirY = worldCoords[1] - nearY;
		float dirZ = worldCoords[2] - nearZ;
		float lerp;
		
		switch(viewMode)
		{
			case VIEW_FRONT:
				for(int gridZ = cursor; gridZ < levelDepth; gridZ++)
				{
					// The plane sits at the layer's near face, nudged 0.001 inward so grid
					// conversion lands in this layer.
					objZ = -3.0f - gridZ * brickDepth - 0.001f;
					lerp = (objZ - nearZ) / dirZ;
					objX = nearX + dirX * lerp;
					objY = nearY + dirY * lerp;
					convertObjectCoordinatesToGrid();
					result = level.getBrickAt(brickX, brickY, brickZ);
					if(result != null)
						return result;
				}
				break;
			case VIEW_RIGHT:
				for(int gridX = levelWidth - cursor - 1; gridX >= 0; gridX--)
				{
					// The camera looks from +x, so layers run downward from the right. Adding
					// 0.001 at the layer's right face lands in cell gridX+1, and the decrement
					// brings it back to gridX.
					objX = -8 + (gridX + 1) * brickWidth + 0.001f;
					lerp = (objX - nearX) / dirX;
					objZ = nearZ + dirZ * lerp;
					objY = nearY + dirY * lerp;
					convertObjectCoordinatesToGrid();
					brickX--;
					result = level.getBrickAt(brickX, brickY, brickZ);
					if(result != null)
						return result;
				}
				break;
			case VIEW_TOP:
				for(int gridY = cursor; gridY < levelHeight; gridY++)
				{
					objY = 6.0f - gridY * brickHeight - 0.001f;
					lerp = (objY - nearY) / dirY;
					objX = nearX + dirX * lerp;
					objZ = nearZ + dirZ * lerp;
					convertObjectCoordinatesToGrid();
					result = level.getBrickAt(brickX, brickY, brickZ);
					if(result != null)
						return result;
				}
		}
		return null;
	}
	
	private boolean findObjectCoordinates(Touch[] touches)
	{
		return findObjectCoordinates(touches[0]);
	}
	
	/**
	 * Fixes the viewing-axis coordinate to the cursor layer, nudged 0.001 into it. For example, in
	 * front view with cursor 2 and brickDepth 1, objZ = -5.001, which gives brickZ 2. In right
	 * view the cursor counts layers from the +x face. Always returns true.
	 */
	private boolean findObjectCoordinates(Touch touch)
	{
		Point where = touch.getLocationInViewCopy(this);
		switch(viewMode)
		{
			case VIEW_RIGHT:
				objX = -8.0f + (levelWidth - cursor) * brickWidth - 0.001f;
				break;
			case VIEW_TOP:
				objY = 6.0f - cursor * brickHeight - 0.001f;
				break;
			case VIEW_FRONT:
			default:
				objZ = -3.0f - cursor * brickDepth - 0.001f;
		}
		convertPoint(where.getXf(), where.getYf());
		return true;
	}
	
	private boolean findObjectCoordinates(Touch[] touches, float objX, float objY, float objZ)
	{
		return findObjectCoordinates(touches[0], objX, objY, objZ);
	}
	
	/**
	 * Only objZ is taken from the arguments before the ray is intersected.
	 */
	private boolean findObjectCoordinates(Touch touch, float objX, float objY, float objZ)
	{
		Point where = touch.getLocationInViewCopy(this);
		this.objZ = objZ;
		convertPoint(where.getXf(), where.getYf());
		return true;
	}
	
	public int getViewMode()
	{
		return viewMode;
	}
	
	/**
	 * Rebuilds the selection from every brick in the level and highlights each one. Reactivating
	 * the edit tool recomputes its extents.
	 */
	public void selectAll()
	{
		selection.clear();
		IterableVector bricks = scene.getLevel().getBricks();
		int c = bricks.size();
		for (int i=0; i<c; i++) {
			BrickInfo b = (BrickInfo)bricks.elementAt(i);
			selection.add(b);
			room3D.getBrick3D(b).setSelected(true);
		}
		if(activeTool == EDIT_BRICK_TOOL)
			activeTool.activate();
	}
	
	/**
	 * Removes every selected brick as one undo step. The undo restores and reselects them all, and
	 * it is registered only if something was removed.
	 */
	public void clear()
	{
		Vector removed = new Vector();
		for(Enumeration it = Collections.enumeration(selection); it.hasMoreElements();)
		{
			BrickInfo b = (BrickInfo)it.nextElement();
			level.removeBrick(b);
			removed.addElement(b);
		}
		selection.clear();
		if(removed.size() != 0)
		{
			undoManager.registerUndo(new Undoable() {
				public void undo(UndoManager inManager) {
					int c = removed.size();
					for (int i=0; i<c; i++) {
						BrickInfo b = (BrickInfo)removed.elementAt(i);	
						level.addBrick(b);
						selection.add(b);
					}
				}
			});
		}
	}
	
	/**
	 * Returns the set itself, so callers share it with the tools.
	 */
	public Set getSelection() {
		return selection;
	}

	/**
	 * Recreates the whole 3D room to reflect changes in the current brick atlas.
	 */
	public void resetDisplay()
	{
		// The old room is detached and its listeners dropped before a new one is built from the
		// same room. View mode, atlas and the view's cursor are copied over, and the edit tool
		// reapplies highlights to the new brick nodes.
		room3D.removeFromParent();
		room3D.unregisterListeners();
		room3D = new EditorRoom3D(room3D.getRoom());
		room3D.setViewMode(viewMode);
		room3D.setBrickAtlas(level.getTheme().getBrickAtlas());
		room3D.setCursor(cursor);
		addChild(room3D);
		if(activeTool == EDIT_BRICK_TOOL)
			activeTool.activate();
	}
}
