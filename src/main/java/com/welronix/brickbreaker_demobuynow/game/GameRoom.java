/*
 * Builds and runs one level's play space: the constructor places walls and a paddle, turns the
 * level's brick, gem and ambient data into physics objects in a PhysicsSimulator, and serves one
 * ball on the paddle. Each update steps the paddle, then the objects kept in otherUpdatables, then
 * the simulator. Collision callbacks go through a two-level Hashtable (first key, then second key,
 * then a Vector of listeners). A collision expands each object into up to three keys: ANY_OBJECT,
 * a kind key such as ANY_BALL, and the object itself. Every spawn or removal method notifies the
 * ObjectCreationListeners, and saveState and initWithStateLoader write and read the same set of
 * fields.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsSimulator;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.IterableVector;
import com.welronix.util.Random;

import java.util.Hashtable;
import java.util.Vector;

public class GameRoom extends Room {
	/**
	 * Used both as a wall dimension and in wall placement. For example, the left wall x is (-0.5 -
	 * 8/16) * 12 = -12 and the right wall x is +12. The top wall y is (0.5 + 0.5) * 10 = 10 and
	 * the bottom wall y is -10.
	 */
	private static final float WALL_THICKNESS = 8.0f;
	
	/**
	 * A special object used to listen for collisions with any object.
	 */
	public static final Object ANY_OBJECT = new Object();
	
	/**
	 * A special object used to listen for collisions with any ball.
	 */
	public static final Object ANY_BALL = new Object();
	
	/**
	 * A special object used to listen for collisions with any wall.
	 */
	public static final Object ANY_WALL = new Object();
	
	/**
	 * A special object used to listen for collisions with any brick.
	 */
	public static final Object ANY_BRICK = new Object();
	
	/**
	 * A special object used to listen for collisions with any item.
	 */
	public static final Object ANY_ITEM = new Object();
	
	//Some temporary vectors to put values in to avoid a bunch of allocation
	private static final Vector3D tempVector = new Vector3D();
	/**
	 * tempVector2 holds the unit perpendicular in spawnBalls and tempVector3 holds the scaled
	 * offset. Because these are static, every GameRoom shares them, so their contents only mean
	 * something within a single call.
	 */
	private static final Vector3D tempVector2 = new Vector3D();
	private static final Vector3D tempVector3 = new Vector3D();

	/**
	 * Set by the main constructor or by initWithStateLoader; doInitializationThatUsesGame
	 * dereferences it, so it must be set before that call.
	 */
	private Game game;
	private Wall leftWall;
	private Wall rightWall;
	private Wall topWall;
	private Wall bottomWall;
	private Wall backWall;
	/**
	 * Built in the constructor but only added to the simulator, at z = 4, when the game reports
	 * levelCompleted. It is separate from currentSafetyWall.
	 */
	private Wall safetyWall;
	/**
	 * Counts breakable bricks: makeBricks raises it, removeBrick lowers it, and switchBlocks moves
	 * it as bricks appear or vanish. getBreakableBrickCount returns it.
	 */
	private int bricksLeft;
	private boolean hasExplodingBrick;
	private boolean hasIndestructibleBrick;
	private boolean hasStrongBrick;
	private boolean hasSwitchBrick;

	private Paddle paddle;
	
	private Hashtable listeners = new Hashtable();	// Hash of hashes: first keys mapped to hashes of second keys to vectors of listeners
	private Hashtable listenerLocations = new Hashtable();	// Hash of vectors: listeners mapped to vectors of pairs of keys
	/**
	 * update steps these every frame. The collection is not saved; initWithStateLoader rebuilds it
	 * from the simulator's objects.
	 */
	private IterableVector otherUpdatables = new IterableVector();		// List of non-paddle or brick updatable objects
	private Vector objectCreationListeners = new Vector();
	private PhysicsSimulator simulator = new PhysicsSimulator();
	/**
	 * killBall moves a ball from balls to deadBalls, and the ball stays in the simulator until
	 * removeDeadBall. resetPaddleAndBall empties both lists.
	 */
	private Vector balls = new Vector();
	private Vector deadBalls = new Vector();
	private IterableVector bricks = new IterableVector();
	/**
	 * There is at most one at a time; createSafetyWall reuses it and removeSafetyWall clears it.
	 */
	private SafetyNetWall currentSafetyWall;
	
	/**
	 * Temporary list of objects notified as indexers for collision listeners
	 */
	private final Object[] FIRST_NOTIFY_LIST = {ANY_OBJECT, null, null};
	/**
	 * Slot 0 is fixed at ANY_OBJECT. setNotifyList overwrites slots 1 and 2 on each collision, so
	 * these arrays are reused instead of allocated per call.
	 */
	private final Object[] SECOND_NOTIFY_LIST = {ANY_OBJECT, null, null};
	
	/**
	 * Leaves game, walls, paddle and bricks null. initWithStateLoader fills them from saved state.
	 */
	public GameRoom() {
	}
	
	/**
	 * Walls and the paddle go into the simulator first. The grid is sized before makeBricks adds
	 * bricks to it with addGridObject. resetPaddleAndBall needs the paddle, and the one-shot game
	 * listener is attached last.
	 */
	public GameRoom(Game game, Level level) {
		super(level);
		this.game = game;
		
		leftWall = new Wall(WALL_THICKNESS, 28, 32);
		rightWall = new Wall(WALL_THICKNESS, 28, 32);
		topWall = new Wall(16, WALL_THICKNESS, 32);
		bottomWall = new Wall(16, WALL_THICKNESS, 32);

		// Both walls span 16 x 12, the full x and y extent of the brick grid. The back wall sits
		// at z = -20, behind the grid's far bound of -16.
		backWall = new Wall(16, 12, 8);
		safetyWall = new Wall(16, 12, 8);

		leftWall.currentState.position.set((-0.5f-WALL_THICKNESS/16)*12f, 0, -8);
		rightWall.currentState.position.set((0.5f+WALL_THICKNESS/16)*12f, 0, -8);
		topWall.currentState.position.set(0, (0.5f+WALL_THICKNESS/16)*10, -8);
		bottomWall.currentState.position.set(0,  (-0.5f-WALL_THICKNESS/16)*10, -8);

		backWall.currentState.position.set(0, 0, -20f);
		
		simulator.addObject(leftWall);
		simulator.addObject(rightWall);
		simulator.addObject(topWall);
		simulator.addObject(bottomWall);
		simulator.addObject(backWall);

		paddle = new Paddle(this);
		simulator.addObject(paddle);
		
		// The grid cells are the level's width, height and depth counts spread over x -8..8, y
		// -6..6 and z -16..-3. These are the same 16, 12 and 13 unit extents that makeBricks and
		// doRadialDamageToBricks divide by.
		simulator.setGridSize(level.getWidth(), level.getHeight(), level.getDepth(), -8.0f, 8.0f, -6.0f, 6.0f, -16.0f, -3.0f);

		makeBricks(level);
		makeGems(level);
		makeAmbientObjects(level);

		resetPaddleAndBall();

		doInitializationThatUsesGame();
	}
	
	/**
	 * Runs from both the constructor and initWithStateLoader. The listener places safetyWall at z
	 * = 4 on the first levelCompleted, then removes itself so it acts only once.
	 */
	private void doInitializationThatUsesGame() {
		game.addListener(new Game.Listener() {
			
			public void levelCompleted() {
				safetyWall.currentState.position.set(0, 0, 4);
				simulator.addObject(safetyWall);
				game.removeListener(this);
			}
			
			public void gameOver() {
			}
			
			public void ballPassedPaddle(Ball ball, boolean wasLastBall) {
			}

			public void bonusEarned(Bonus bonus, float x, float y, float z) {
			}

		});
	}
	
	/**
	 * Removal goes from the end of each list, and each removal sends ballDestroyed. The single new
	 * ball starts at z = -0.5 moving at -7 in z. addBall runs before the paddle catches it, so
	 * listeners see ballCreated first.
	 */
	public void resetPaddleAndBall() {
		while (balls.size() > 0) {
			removeBall(balls.size() - 1);
		}
		while (deadBalls.size() > 0) {
			removeDeadBall(deadBalls.size() - 1);
		}

		Ball ball = new Ball(game, this);
		ball.currentState.position.z = -0.5f;
		
		ball.currentState.velocity.set(0, 0, -7f);
		addBall(ball);

		paddle.setPosition(0, 0);
		paddle.currentState.position.x = 0;
		paddle.currentState.position.y = 0;
		paddle.setShouldCatchBalls(true);
		paddle.catchBall(ball, true);
		paddle.setForceFieldBroken(false);
		ball.getCaughtByPaddle(paddle);
	}
	
	/**
	 * Create bricks for this scene, from the level, at the proper locations in space based on
	 * the level to scene coordinates conversion.
	 * @param level the level
	 */
	private void makeBricks(Level level) {
		// The flags and counter are reset so they describe only this level's bricks.
		hasExplodingBrick = false;
		hasStrongBrick = false;
		hasSwitchBrick = false;
		hasIndestructibleBrick = false;
		bricksLeft = 0;

		// Convert level coordinates to scene coordinates
		Vector brickInfos = level.getBricks();
		int count = brickInfos.size();
		int levelHeight = level.getHeight();
		// Cell size in scene units, e.g. a level 8 cells wide gives 16 / 8 = 2 units per cell.
		float brickWidth = 16f / level.getWidth();
		float brickHeight = 12f / levelHeight;
		float brickDepth = 13f / level.getDepth();
		
		for (int i=0; i <count; i++) {
			BrickInfo info = (BrickInfo) brickInfos.elementAt(i);
			
			float width = info.width * brickWidth;
			float height = info.height * brickHeight;
			float depth = info.depth * brickDepth;
			
			// Gives the brick's x center. With 8 columns and a 1-cell brick, width is 2. Column 0
			// gives 0 - (16 - 2) * 0.5 = -7, and column 7 gives 14 - 7 = 7, so centers span -8..8.
			float x = info.x * brickWidth - (16f-width) * 0.5f; 
			// Flips the level's row order so row 0 is at the top. With 6 rows and brickHeight 2, a
			// 1-row brick at row 0 gets (6 - 0 - 1) * 2 - (12 - 2) * 0.5 = 5.
			float y = (levelHeight - info.y - info.height) * brickHeight - (12f-height) * 0.5f; 
			// Depth runs toward negative z from -3. With brickDepth 1, a 1-deep brick at layer 0
			// has center -0 - 0.5 - 3 = -3.5.
			float z = -info.z * brickDepth + (-0.5f * depth) + -3f;

			PhysicsBrick brick = new PhysicsBrick(game, x, y, z, width, height, depth, info);
			bricks.addElement(brick);
			// Invisible bricks stay in the bricks list but not in the grid. showBrick adds them to
			// the grid later.
			if (!brick.isInvisible()) {
				simulator.addGridObject(brick);
			}

			// A brick counts only if its type has none of the 0x11 bits set and it is not
			// initially hidden. removeBrick tests the same mask.
			if ((info.type & 0x11) == 0) {
				if (!info.initiallyHidden) {
					bricksLeft++;
				}
			}
			hasExplodingBrick |= (info.type & BrickInfo.TYPE_EXPLODING) != 0;
			hasSwitchBrick |= (info.type & BrickInfo.TYPE_SWITCH) != 0;
			// A brick counts as strong when its maxHP exceeds 100.
			hasStrongBrick = hasStrongBrick || info.maxHP > 100;
			// Indestructible bricks that are also switch bricks do not set this flag.
			hasIndestructibleBrick |= (info.type & BrickInfo.TYPE_INDESTRUCTIBLE) != 0 && (info.type & BrickInfo.TYPE_SWITCH) == 0;
		}
	}
	
	/**
	 * getGems may return null, in which case no items are made. Gem coordinates go to makeItem as
	 * they are, with no level-to-scene conversion.
	 */
	private void makeGems(Level level) {
		Vector gemInfos = level.getGems();
		if (gemInfos != null) {
			int count = gemInfos.size();
			for (int i=0; i<count; i++) {
				Level.GemInfo g = (Level.GemInfo) gemInfos.elementAt(i);
				tempVector.set(g.x, g.y, g.z);
				makeItem(tempVector, g.type);
			}
		}
	}
	
	public boolean hasExplodingBrick() {
		return hasExplodingBrick;
	}
	
	public boolean hasSwitchBrick() {
		return hasSwitchBrick;
	}
	
	public boolean hasStrongBrick() {
		return hasStrongBrick;
	}
	
	public boolean hasIndestructibleBrick() {
		return hasIndestructibleBrick;
	}
	
	/**
	 * Unlike the other has* queries, this scans every brick on each call instead of reading a flag
	 * set in makeBricks.
	 */
	public boolean hasTreasureBrick() {
		int count = bricks.size();
		for (int i=0; i<count; i++) {
			PhysicsBrick b = (PhysicsBrick) bricks.elementAt(i);
			if (b.isTreasure()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Create ambient objects for this scene, from the level, at the proper locations
	 * @param level the level
	 */
	private void makeAmbientObjects(Level level) {
		// Each element sets itself up against this room, so it may call back into methods such as
		// addOtherUpdatable.
		Vector ambientElements = level.getAmbientElements();
		int count = ambientElements.size();
		for (int i=0; i <count; i++) {
			AmbientElement element = (AmbientElement) ambientElements.elementAt(i);
			element.setupObject(this);
		}
	}
	
	/**
	 * Invisible bricks are skipped for grid removal because they are not in the grid.
	 */
	public void removeBrick(PhysicsBrick brick) {
		if ((brick.getInfo().type & 0x11) == 0) {
			bricksLeft--;
		}
		if (!brick.isInvisible()) {
			simulator.removeGridObject(brick);
		}
		bricks.removeElement(brick);
	}
	
	/**
	 * Add a collision listener for interactions between the specified objects or object kinds.
	 * 
	 * @param ball the first object (or ANY_* key) on which to listen
	 * @param secondObject the second object (or ANY_* key) on which to listen
	 * @param listener the listener to add
	 * 
	 * @see #removeCollisionListener
	 */
	public void addCollisionListener(Object ball, Object secondObject, CollisionListener listener) {
		// The (first, second) pair is recorded per listener so that
		// removeCollisionListener(listener) can undo every registration. Adding the same trio
		// twice stores the listener twice, and it is then called twice per matching collision.
		Vector addedLocations = (Vector) listenerLocations.get(listener);
		if (addedLocations == null) {
			addedLocations = new Vector();
			listenerLocations.put(listener, addedLocations);
		}
		addedLocations.addElement(new Pair(ball, secondObject));
		
		// The keys can be specific objects or ANY_* markers; Hashtable matches keys by their
		// equals and hashCode.
		Hashtable table = (Hashtable) listeners.get(ball);
		if (table == null) {
			table = new Hashtable();
			listeners.put(ball, table);
		}

		Vector listenerList = (Vector) table.get(secondObject);
		if (listenerList == null) {
			listenerList = new Vector();
			table.put(secondObject, listenerList);
		}
		
		listenerList.addElement(listener);
	}
	
	/**
	 * Remove the specified collision listener for the specified objects.
	 * 
	 * @param listener the listener to remove
	 * @param ball specify the same first object that you used when adding the listener
	 * @param secondObject specify the same second object that you used when adding the listener
	 * 
	 * @see #addCollisionListener
	 */
	public void removeCollisionListener(CollisionListener listener, Object ball, Object secondObject) {
		// Remove the listener location from the list
		Vector addedLocations = (Vector) listenerLocations.get(listener);
		if (addedLocations != null) {
			// findPair matches by identity, so the same key objects used when adding must be
			// passed here.
			int index = findPair(addedLocations, ball, secondObject);
			if (index >= 0) {
				addedLocations.removeElementAt(index);
				if (addedLocations.size() == 0) {
					// An emptied location list is dropped so listenerLocations holds no entry for
					// a listener with no registrations.
					listenerLocations.remove(listener);
				}
				
				// Find the list corresponding to the first and second objects
				Hashtable table = (Hashtable) listeners.get(ball);
				if (table != null) {
					Vector listenerList = (Vector) table.get(secondObject);
					if (listenerList != null) {
						// Remove the listener and remove data structures when empty
						listenerList.removeElement(listener);
						if (listenerList.size() == 0) {
							table.remove(secondObject);
							if (table.size() == 0) {
								listeners.remove(ball);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first index whose first and second are the very same objects (==), or -1 if
	 * there is none.
	 */
	private int findPair(Vector addedLocations, Object ball, Object secondObject) {
		int count = addedLocations.size();
		for (int i=0; i<count; i++) {
			Pair p = (Pair) addedLocations.elementAt(i);
			if (p.first == ball && p.second == secondObject) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Call this only for a listener that has been added, because the location list it looks up is
	 * used without a null check. Each inner call deletes entry i, which is why the loop counts
	 * down.
	 */
	public void removeCollisionListener(CollisionListener listener) {
		// Remove all uses of this collision listener by removing individual uses one at a time,
		// from the end since each removal shrinks the list
		Vector addedLocations = (Vector) listenerLocations.get(listener);
		int count = addedLocations.size();
		for (int i=count-1; i>=0; i--) {
			Pair p = (Pair) addedLocations.elementAt(i);
			removeCollisionListener(listener, p.first, p.second);
		}
		listenerLocations.remove(listener);
	}

	/**
	 * Notify all listeners that the first and second objects have collided.
	 * @param first the first object involved in the collision
	 * @param second the second object involved in the collision
	 */
	void notifyCollisionListeners(PhysicsObject first, PhysicsObject second) {
		// Tries every pairing of the two key lists. For a ball hitting a brick, [ANY_OBJECT,
		// ANY_BALL, ball] x [ANY_OBJECT, ANY_BRICK, brick] gives 9 lookups, so a listener on
		// (ANY_BALL, thatBrick) fires. An object of any other kind yields count 0, and nothing
		// fires, not even ANY_OBJECT listeners.
		int count1 = setNotifyList(FIRST_NOTIFY_LIST, first);
		int count2 = setNotifyList(SECOND_NOTIFY_LIST, second);
		
		for (int i=0; i<count1; i++) {
			for (int j=0; j<count2; j++) {
				notifyCollisionListeners(FIRST_NOTIFY_LIST[i], SECOND_NOTIFY_LIST[j], first, second);
			}
		}
	}
	
	/**
	 * The first matching instanceof wins, and the return value tells the caller how many slots are
	 * valid.
	 */
	private int setNotifyList(Object[] list, PhysicsObject object) {
		int count;
		if (object instanceof Ball) {
			list[1] = ANY_BALL;
			list[2] = object;
			count = 3;
		} else if (object instanceof Wall) {
			list[1] = ANY_WALL;
			list[2] = object;
			count = 3;
		} else if (object instanceof Paddle) {
			// The paddle has no ANY_* key, so listeners must key on the paddle object itself or on
			// ANY_OBJECT.
			list[1] = object;
			count = 2;
		} else if (object instanceof PhysicsBrick) {
			list[1] = ANY_BRICK;
			list[2] = object;
			count = 3;
		} else if (object instanceof Item) {
			list[1] = ANY_ITEM;
			list[2] = object;
			count = 3;
		} else {
			count = 0;
		}
		return count;
	}
	
	/**
	 * Looks up the listeners registered for exactly this ordered key pair and calls each with the
	 * real colliding objects, in registration order.
	 */
	private void notifyCollisionListeners(Object key1, Object key2, PhysicsObject first, PhysicsObject second) {
		Hashtable table = (Hashtable) listeners.get(key1);
		if (table != null) {
			Vector listenerList = (Vector) table.get(key2);
			if (listenerList != null) {
				int count = listenerList.size();
				for (int i=0; i<count; i++) {
					CollisionListener listener = (CollisionListener) listenerList.elementAt(i);
					listener.collided(first, second);
				}
			}
		}
	}
	
	public void addObjectCreationListener(ObjectCreationListener listener) {
		objectCreationListeners.addElement(listener);
	}
	
	public void removeObjectCreationListener(ObjectCreationListener listener) {
		objectCreationListeners.removeElement(listener);
	}
	
	/**
	 * The paddle is stepped before other updatables and the physics step comes last. As with every
	 * IterableVector enumeration in this class, finishEnumeration is called after the loop ends.
	 */
	public void update(float dt) {
		paddle.update(dt);
		
		IterableVector.Enumerator enumerator = otherUpdatables.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			PhysicsObject obj = (PhysicsObject) enumerator.nextElement();
			obj.update(dt);
		}
		enumerator.finishEnumeration();

		simulator.update(dt);
	}
	
	public void addOtherUpdatable(PhysicsObject obj) {
		otherUpdatables.addElement(obj);
	}
	
	/**
	 * Returns the live list, not a copy; killBall and the remove methods change it.
	 */
	public Vector getBalls() {
		return balls;
	}
	
	public Vector getAllObjects() {
		return simulator.getObjects();
	}
	
	public IterableVector getBricks() {
		return bricks;
	}
	
	public Paddle getPaddle() {
		return paddle;
	}
	
	public Wall getBackWall() {
		return backWall;
	}

	public Wall getTopWall() {
		return topWall;
	}
	
	public Wall getBottomWall() {
		return bottomWall;
	}
	
	public Wall getLeftWall() {
		return leftWall;
	}
	
	public Wall getRightWall() {
		return rightWall;
	}
	
	/**
	 * Returns the level-complete safetyWall, typed as Object.
	 */
	public Object getFrontWall() {
		return safetyWall;
	}
	
	public Item makeItem(PhysicsBrick brick, int itemType) {
		return makeItem(brick.currentState.position, itemType);
	}
	
	/**
	 * Items are both stepped by update (through otherUpdatables) and simulated. removeItem undoes
	 * both.
	 */
	public Item makeItem(Vector3D position, int itemType) {
		Item item = new Item(game, itemType);
		otherUpdatables.addElement(item);
		item.currentState.position.setFrom(position);
		simulator.addObject(item);
		
		int count = objectCreationListeners.size();
		for (int i=0; i<count; i++) {
			ObjectCreationListener listener = (ObjectCreationListener) objectCreationListeners.elementAt(i);
			listener.itemCreated(item);
		}
		
		return item;
	}
	
	public void makeKey(PhysicsBrick brick) {
		makeKey(brick.currentState.position);
	}
	
	/**
	 * Follows the same pattern as makeItem: the key is stepped, simulated and announced through
	 * keyCreated.
	 */
	public void makeKey(Vector3D position) {
		Key key = new Key(game);
		otherUpdatables.addElement(key);
		key.currentState.position.setFrom(position);
		simulator.addObject(key);
		
		int count = objectCreationListeners.size();
		for (int i=0; i<count; i++) {
			ObjectCreationListener listener = (ObjectCreationListener) objectCreationListeners.elementAt(i);
			listener.keyCreated(key);
		}
	}
	
	public void removeItem(Item item) {
		simulator.removeObject(item);
		otherUpdatables.removeElement(item);
	}
	
	public void removeKey(Key key) {
		simulator.removeObject(key);
		otherUpdatables.removeElement(key);
	}
	
	/**
	 * Adds two balls beside the given one, which is kept, for three in total. The perpendicular
	 * starts as (1, 1, 1), and the velocity component with the largest magnitude is solved for so
	 * the dot product becomes 0. For velocity (0, 0, -7), the z branch gives z = -(0 + 0) / -7 =
	 * 0, so the perpendicular is (1, 1, 0), normalized to about (0.707, 0.707, 0).
	 */
	public void spawnBalls(Ball ball) {
		Vector3D velocity = tempVector;
		velocity.setFrom(ball.currentState.velocity);
		
		Vector3D perpendicular = tempVector2;
		perpendicular.set(1, 1, 1);	// Solve for one component so the result is perpendicular to the velocity
		if (Math.abs(velocity.x) > Math.abs(velocity.y)) {
			if (Math.abs(velocity.z) > Math.abs(velocity.x)) {
				perpendicular.z = -(velocity.x * perpendicular.x + velocity.y * perpendicular.y) / velocity.z;
			} else {
				perpendicular.x = -(velocity.z * perpendicular.z + velocity.y * perpendicular.y) / velocity.x;
			}
		} else {
			if (Math.abs(velocity.z) > Math.abs(velocity.y)) {
				perpendicular.z = -(velocity.x * perpendicular.x + velocity.y * perpendicular.y) / velocity.z;
			} else {
				perpendicular.y = -(velocity.x * perpendicular.x + velocity.z * perpendicular.z) / velocity.y;
			}
		}
		perpendicular.normalize();
		
		Ball newBall = new Ball(game, this);
		newBall.currentState.position.setFrom(ball.currentState.position);
		tempVector3.setFrom(perpendicular);
		tempVector3.scale(ball.getRadius() * 2);
		newBall.currentState.position.add(tempVector3);
		float speed = velocity.getMagnitude();
		newBall.currentState.velocity.setFrom(velocity);
		newBall.currentState.velocity.add(tempVector3);
		// The sideways push would change the speed, so it is rescaled. With radius 0.5, (0, 0, -7)
		// + (0.707, 0.707, 0) has magnitude about 7.07 and is set back to 7.
		newBall.currentState.velocity.setMagnitude(speed);	// Preserve speed
		addBall(newBall);

		Ball otherBall = new Ball(game, this);
		otherBall.currentState.position.setFrom(ball.currentState.position);
		tempVector3.setFrom(perpendicular);
		tempVector3.scale(ball.getRadius() * -2);
		otherBall.currentState.position.add(tempVector3);
		otherBall.currentState.velocity.setFrom(velocity);
		otherBall.currentState.velocity.add(tempVector3);
		otherBall.currentState.velocity.setMagnitude(speed);	// Preserve speed
		addBall(otherBall);
	}
	
	/**
	 * Adds the ball to the list and the simulator, then announces it through ballCreated.
	 */
	private void addBall(Ball ball) {
		balls.addElement(ball);
		simulator.addObject(ball);
		
		int count = objectCreationListeners.size();
		for (int i=0; i<count; i++) {
			ObjectCreationListener listener = (ObjectCreationListener) objectCreationListeners.elementAt(i);
			listener.ballCreated(ball);
		}
	}
	
	/**
	 * Does nothing if the ball is not in balls; a killed ball must go through removeDeadBall
	 * instead.
	 */
	public void removeBall(Ball ball) {
		int i = balls.indexOf(ball);
		if (i >= 0) {
			removeBall(i);
		}
	}
	
	// Removes a ball from the simulator and the ball list and notifies listeners
	private void removeBall(int index) {
		// Removes the ball from the simulator and the list, calls removed on it, then sends
		// ballDestroyed to each listener.
		Ball ball = (Ball) balls.elementAt(index);
		simulator.removeObject(ball);
		balls.removeElementAt(index);
		ball.removed();
		
		int count = objectCreationListeners.size();
		for (int i=0; i<count; i++) {
			ObjectCreationListener listener = (ObjectCreationListener) objectCreationListeners.elementAt(i);
			listener.ballDestroyed(ball);
		}
	}
	
	// Moves a ball to the dead balls list without removing it from the simulator
	public void killBall(Ball ball) {
		balls.removeElement(ball);
		deadBalls.addElement(ball);
	}
	
	public void removeDeadBall(Ball ball) {
		int i = deadBalls.indexOf(ball);
		if (i >= 0) {
			removeDeadBall(i);
		}
	}
	
	/**
	 * Mirrors removeBall(int) but reads from deadBalls.
	 */
	private void removeDeadBall(int index) {
		Ball ball = (Ball) deadBalls.elementAt(index);
		simulator.removeObject(ball);
		deadBalls.removeElementAt(index);
		ball.removed();
		
		int count = objectCreationListeners.size();
		for (int i=0; i<count; i++) {
			ObjectCreationListener listener = (ObjectCreationListener) objectCreationListeners.elementAt(i);
			listener.ballDestroyed(ball);
		}
	}
	
	public void makeSpecial(PhysicsBrick brick, int type) {
		makeSpecial(brick.currentState.position.x, brick.currentState.position.y, brick.currentState.position.z, type);
	}
	
	/**
	 * Probes 1.5 units each way along x, then y, then z, and picks a target nudged away from
	 * whatever is hit. getObstacleDistance returns -1 when clear, so negating it gives 1 and sends
	 * a clear +x probe to the else branch. For x = 7, the +x probe reaches 8.5, an overlap of 0.5,
	 * so dx = -0.5. If x = 6.5 has nothing within 1.5 on its -x side, the target x becomes 6.5,
	 * which is 1.5 from the bound.
	 */
	public void makeSpecial(float x, float y, float z, int type) {
		// TYPE_NONE creates nothing and notifies no one.
		if (type != Special.TYPE_NONE) {
			Special special = new Special(game, type);
			otherUpdatables.addElement(special);
			special.currentState.position.set(x, y, z);
			
			// Calculate some goal location to try to keep it away from bricks and walls
			
			// If the current x location is too close to a wall, adjust it
			float dx = -getObstacleDistance(x, y, z, 1.5f, 0, 0);
			// A shift is cancelled when moving away from one obstacle would put the probe on the
			// opposite side into another obstacle.
			if (dx < 0) {
				if (getObstacleDistance(x + dx, y, z, -1.5f, 0, 0) > 0) {
					dx = 0;
				}
			} else {
				dx = getObstacleDistance(x, y, z, -1.5f, 0, 0);
				if (dx > 0) {
					if (getObstacleDistance(x + dx, y, z, 1.5f, 0, 0) > 0) {
						dx = 0;
					}
				} else {
					dx = 0;	// No adjustment needed
				}
			}
			
			// If the current y location is too close to a wall, adjust it
			float dy = -getObstacleDistance(x + dx, y, z, 0, 1.5f, 0);
			if (dy < 0) {
				if (getObstacleDistance(x + dx, y + dy, z, 0, -1.5f, 0) > 0) {
					dy = 0;
				}
			} else {
				dy = getObstacleDistance(x + dx, y, z, 0, -1.5f, 0);
				if (dy > 0) {
					if (getObstacleDistance(x + dx, y + dy, z, 0, 1.5f, 0) > 0) {
						dy = 0;
					}
				} else {
					dy = 0;	// No adjustment needed
				}
			}
			
			// If the current z location is too close to a brick, adjust it
			float dz = -getObstacleDistance(x + dx, y + dy, z, 0, 0, 1.5f);
			if (dz < 0) {
				if (getObstacleDistance(x + dx, y + dy, z + dz, 0, 0, -1.5f) > 0) {
					dz = 0;
				}
			} else {
				dz = getObstacleDistance(x + dx, y + dy, z, 0, 0, -1.5f);
				if (dz > 0) {
					if (getObstacleDistance(x + dx, y + dy, z + dz, 0, 0, 1.5f) > 0) {
						dz = 0;
					}
				} else {
					dz = 0;	// No adjustment needed
				}
			}

			special.setTargetLocation(x + dx, y + dy, z + dz);
			
			// The simulator adds the special only after its target is set, and listeners are told
			// after that.
			simulator.addObject(special);
			
			int count = objectCreationListeners.size();
			for (int i=0; i<count; i++) {
				ObjectCreationListener listener = (ObjectCreationListener) objectCreationListeners.elementAt(i);
				listener.specialCreated(special);
			}
		}
	}
	
	/**
	 * Only the first non-zero delta is used, and its probe point is x+dx (or y+dy, or z+dz).
	 * Outside the bounds x -8..8, y -6..6 or z -16..0, it returns how far past the bound the probe
	 * is. Inside, it returns how deep the probe sits in a grid object from the side facing the
	 * probe, e.g. dx < 0 gives maxX - (x + dx). It returns -1 when nothing is hit or all deltas
	 * are zero.
	 */
	public float getObstacleDistance(float x, float y, float z, float dx, float dy, float dz) {
		if (dx != 0) {
			if (x + dx < -8.0f) {
				return -8.0f - (x + dx);
			} else if (x + dx > 8.0f) {
				return x + dx - 8.0f;
			} else {
				PhysicsObject object = simulator.getGridObject(x + dx, y, z);
				if (object != null) {
					return dx < 0 ? object.maxX - (x + dx) : (x + dx) - object.minX;
				}
			}
		} else if (dy != 0) {
			if (y + dy < -6.0f) {
				return -6.0f - (y + dy);
			} else if (y + dy > 6.0f) {
				return y + dy - 6.0f;
			} else {
				PhysicsObject object = simulator.getGridObject(x, y + dy, z);
				if (object != null) {
					return dy < 0 ? object.maxY - (y + dy) : (y + dy) - object.minY;
				}
			}
		} else if (dz != 0) {
			if (z + dz < -16.0f) {
				return -16.0f - (z + dz);
			} else if (z + dz > 0) {
				return z + dz;
			} else {
				PhysicsObject object = simulator.getGridObject(x, y, z + dz);
				if (object != null) {
					return dz < 0 ? object.maxZ - (z + dz) : (z + dz) - object.minZ;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Undoes both registrations that makeSpecial made.
	 */
	public void removeSpecial(Special special) {
		simulator.removeObject(special);
		otherUpdatables.removeElement(special);
	}
	
	/**
	 * The combo starts with one multiplier increase, 10 points per brick and laser damage. The
	 * group is only handed to listeners; this method does not add it to the simulator or
	 * otherUpdatables.
	 */
	public LaserBeamGroup createLaserBeamGroup() {
		Combo combo = new Combo(game);
		combo.increaseHitMultiplier();
		combo.setPointsPerBrick(10);
		
		int count= objectCreationListeners.size();
		LaserBeamGroup group = new LaserBeamGroup(game, combo);
		combo.damageType = Combo.LASER;
		
		for (int i=0; i<count; i++) {
			ObjectCreationListener listener = (ObjectCreationListener) objectCreationListeners.elementAt(i);
			listener.laserBeamCreated(group);
		}
		
		return group;
	}
	
	/**
	 * The missile gets its own combo with missile damage. Its z is moved half its depth toward
	 * negative z, and it is simulated but not placed in otherUpdatables.
	 */
	public void createMissile(float x, float y, float z, float targetX, float targetY, float targetZ) {
		Combo combo = new Combo(game);
		combo.increaseHitMultiplier();
		Missile missile = new Missile(game, combo);
		combo.damageType = Combo.MISSILE;
		
		missile.currentState.position.set(x, y, z - missile.getDepth() * 0.5f);
		missile.setTarget(targetX, targetY, targetZ);
		simulator.addObject(missile);
		
		int count = objectCreationListeners.size();
		for (int i=0; i<count; i++) {
			ObjectCreationListener listener = (ObjectCreationListener) objectCreationListeners.elementAt(i);
			listener.missileCreated(missile);
		}
	}
	
	public void removeMissile(Missile missile) {
		simulator.removeObject(missile);
	}
	
	/**
	 * Unlike missiles, bullets share the caller's combo. The start z is moved back by the bullet's
	 * radius.
	 */
	public void createBullet(float x, float y, float z, float vx, float vy, float vz, Combo combo) {
		Bullet bullet = new Bullet(game, combo);
		bullet.currentState.position.set(x, y, z - bullet.getRadius());
		bullet.currentState.velocity.set(vx, vy, vz);
		simulator.addObject(bullet);
		
		int count = objectCreationListeners.size();
		for (int i=0; i<count; i++) {
			ObjectCreationListener listener = (ObjectCreationListener) objectCreationListeners.elementAt(i);
			listener.bulletCreated(bullet);
		}
	}
	
	public void removeBullet(Bullet bullet) {
		simulator.removeObject(bullet);
	}
	
	/**
	 * Keeps at most one safety net wall. A repeat call only resets the existing wall and sends no
	 * second safetyWallCreated.
	 */
	public void createSafetyWall() {
		if (currentSafetyWall != null) {
			// Reuse the existing wall instead of creating another one
			currentSafetyWall.reset();
		} else {
			currentSafetyWall = new SafetyNetWall(game);
			simulator.addObject(currentSafetyWall);
			otherUpdatables.addElement(currentSafetyWall);
			
			int count = objectCreationListeners.size();
			for (int i=0; i<count; i++) {
				ObjectCreationListener listener = (ObjectCreationListener) objectCreationListeners.elementAt(i);
				listener.safetyWallCreated(currentSafetyWall);
			}
		}
	}
	
	public SafetyNetWall getCurrentSafetyWall() {
		return currentSafetyWall;
	}
	
	/**
	 * Clearing the field means the next createSafetyWall builds a new wall and notifies listeners
	 * again.
	 */
	public void removeSafetyWall() {
		simulator.removeObject(currentSafetyWall);
		otherUpdatables.removeElement(currentSafetyWall);
		currentSafetyWall = null;
	}
	
	/**
	 * The spike ball starts at the ball's position shifted by one radius in +z, with a copy of the
	 * ball's velocity. The original ball is left in play.
	 */
	public void makeSpikeBall(Ball ball) {
		SpikeBall spikey = new SpikeBall(game, this);
		spikey.currentState.position.setFrom(ball.currentState.position);
		spikey.currentState.position.z += ball.getRadius();
		spikey.currentState.velocity.setFrom(ball.currentState.velocity);
		simulator.addObject(spikey);
		
		int count = objectCreationListeners.size();
		for (int i=0; i<count; i++) {
			ObjectCreationListener listener = (ObjectCreationListener) objectCreationListeners.elementAt(i);
			listener.spikeBallCreated(spikey);
		}
	}
	
	public void removeSpikeBall(SpikeBall spikeBall) {
		simulator.removeObject(spikeBall);
	}
	
	/**
	 * Twelve fragments are spread uniformly through the brick's box, measured from its minimum
	 * corner, and all share the given combo. The brick itself is not removed here.
	 */
	public void blowUpBrick(PhysicsBrick brick, Combo combo) {
		// Get brick boundaries
		float width = brick.getWidth();
		float height = brick.getHeight();
		float depth = brick.getDepth();
		float x = brick.currentState.position.x + (-0.5f) * width;
		float y = brick.currentState.position.y + (-0.5f) * height;
		float z = brick.currentState.position.z + (-0.5f) * depth;
		
		// Scatter fragments at random points inside the brick
		for (int i=0; i<12; i++) {
			BrickFragment fragment = new BrickFragment(game,
					Random.sharedRandom.nextFloat() * width + x, 
					Random.sharedRandom.nextFloat() * height + y, 
					Random.sharedRandom.nextFloat() * depth + z, combo);
			simulator.addObject(fragment);
			
			int count= objectCreationListeners.size();
			for (int j=0; j<count; j++) {
				ObjectCreationListener listener = (ObjectCreationListener) objectCreationListeners.elementAt(j);
				listener.brickFragmentCreated(fragment);
			}
		}
	}
	
	public void removeBrickFragment(BrickFragment brickFragment) {
		simulator.removeObject(brickFragment);
	}
	
	/**
	 * With an 8 x 6 x 13 level, brickRadiusSquared = 4 + 4 + 1 = 9. A brick 3 units away takes the
	 * full damage, and one 6 units away takes 9 / 36, so 100 damage becomes 25. A brick exactly at
	 * the center gives a float infinity, which Java casts to Integer.MAX_VALUE.
	 */
	public void doRadialDamageToBricks(float x, float y, float z, int damage, Combo combo) {
		// Damage falls off with the square of each brick's distance from the center
		Level level = game.getLevel();
		float brickWidth = 16f / level.getWidth();
		float brickHeight = 12f / level.getHeight();
		float brickDepth = 13f / level.getDepth();
		float brickRadiusSquared = brickWidth * brickWidth + brickHeight * brickHeight + brickDepth * brickDepth;
		
		IterableVector.Enumerator enumerator = bricks.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			PhysicsBrick brick = (PhysicsBrick) enumerator.nextElement();
			if (!brick.isInvisible()) {
				float dx = x - brick.currentState.position.x;
				float dy = y - brick.currentState.position.y;
				float dz = z - brick.currentState.position.z;
				float distanceSquared = dx * dx + dy * dy + dz * dz;
				float inverseSquare = brickRadiusSquared / distanceSquared;
				int amount = (int)(damage * inverseSquare);
				// willBreak is checked before damage is applied, so the combo records the break
				// based on the brick's state before the hit.
				if (brick.willBreak(amount)) {
					combo.brokeBrick(brick);
				}
				brick.damage(amount, combo);
			}
		}
		enumerator.finishEnumeration();
	}
	
	public Vector getDeadBalls() {
		return deadBalls;
	}
	
	public int getBreakableBrickCount() {
		return bricksLeft;
	}
	
	/**
	 * hideBrick and showBrick change only grid membership; the brick stays in the bricks list.
	 */
	public void hideBrick(PhysicsBrick brick) {
		simulator.removeGridObject(brick);
	}
	
	public void showBrick(PhysicsBrick brick) {
		simulator.addGridObject(brick);
	}
	
	/**
	 * Triggers all switches and toggles switch blocks.
	 * 
	 * @param switchID the ID of the switch that is being flipped.
	 */
	public void switchBlocks(int switchID) {
		// switchActivated reports whether the brick toggled, and the visibility it has afterwards
		// decides the direction. A brick that just vanished leaves the grid and lowers bricksLeft
		// if it is breakable; one that appeared does the reverse.
		IterableVector.Enumerator enumerator = getBricks().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			PhysicsBrick brick = (PhysicsBrick) enumerator.nextElement();
			if (brick.switchActivated(switchID)) {
				if (brick.isInvisible()) {
					if (isBreakable(brick)) bricksLeft--;
					hideBrick(brick);
				} else {
					if (isBreakable(brick)) bricksLeft++;
					showBrick(brick);
				}
			}
		}
		enumerator.finishEnumeration();
	}
	
	/**
	 * Decides breakability from the brick's indestructible and locked state, not from the type
	 * mask that makeBricks uses.
	 */
	private boolean isBreakable(PhysicsBrick brick) {
		return !brick.isIndestructible() && !brick.isLocked();
	}
	
	public Game getGame() {
		return game;
	}
	
	/**
	 * The parent state loads first. Each key matches one written by saveState. currentSafetyWall
	 * is read without the required flag because saveState writes it only when it is non-null.
	 * Collision and creation listeners come from the field initializers, so they start empty.
	 */
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		
		simulator = (PhysicsSimulator) stateLoader.getObject("simulator", true);
		leftWall = (Wall) stateLoader.getObject("leftWall", true);
		rightWall = (Wall) stateLoader.getObject("rightWall", true);
		topWall = (Wall) stateLoader.getObject("topWall", true);
		bottomWall = (Wall) stateLoader.getObject("bottomWall", true);
		backWall = (Wall) stateLoader.getObject("backWall", true);
		safetyWall = (Wall) stateLoader.getObject("safetyWall", true);
		balls = stateLoader.getVector("balls", true);
		deadBalls = stateLoader.getVector("deadBalls", true);
		bricks = new IterableVector(stateLoader.getVector("bricks", true));
		paddle = (Paddle) stateLoader.getObject("paddle", true);
		game = (Game) stateLoader.getObject("game", true);
		bricksLeft = stateLoader.getInt("bricksLeft", true);
		currentSafetyWall = (SafetyNetWall) stateLoader.getObject("currentSafetyWall");
		
		// otherUpdatables is not saved. It is rebuilt here from the simulator's objects, taking
		// only Item, Special, Key and SafetyNetWall.
		Vector objects = simulator.getObjects();
		int count = objects.size();
		for (int i=0; i<count; i++) {
			PhysicsObject obj = (PhysicsObject) objects.elementAt(i);
			// These four types are the kinds that makeItem, makeSpecial, makeKey and
			// createSafetyWall put into otherUpdatables.
			if (obj instanceof Item || obj instanceof Special || obj instanceof Key || obj instanceof SafetyNetWall) {
				otherUpdatables.addElement(obj);
			}
		}
		
		// game has been loaded by this point, which this call requires.
		doInitializationThatUsesGame();
	}
	
	/**
	 * Every key here must match a read in initWithStateLoader; currentSafetyWall is written only
	 * when it exists.
	 */
	public void saveState(PLStateSaver stateSaver) {
		super.saveState(stateSaver);
		
		stateSaver.set("simulator", simulator);
		stateSaver.set("leftWall", leftWall);
		stateSaver.set("rightWall", rightWall);
		stateSaver.set("topWall", topWall);
		stateSaver.set("bottomWall", bottomWall);
		stateSaver.set("backWall", backWall);
		stateSaver.set("safetyWall", safetyWall);
		stateSaver.set("balls", balls);
		stateSaver.set("deadBalls", deadBalls);
		stateSaver.set("bricks", bricks);
		stateSaver.set("paddle", paddle);
		stateSaver.set("game", game);
		stateSaver.set("bricksLeft", bricksLeft);
		if (currentSafetyWall != null) {
			stateSaver.set("currentSafetyWall", currentSafetyWall);
		}
	}
	
	public PhysicsSimulator getPhysicsSimulator() {
		return simulator;
	}
	
	/**
	 * An object that is notified when colliders collide.  Listeners are stored by identifier
	 * objects: either specific objects or one of the ANY_* keys.
	 */
	public interface CollisionListener {
		/**
		 * Called when an object matching the first key specified in an addCollisionListener call collides
		 * with an object matching the second key specified in that call.
		 * 
		 * @param first the first object involved in the collision
		 * @param second the second object involved in the collision
		 */
		void collided(PhysicsObject first, PhysicsObject second);
	}
	
	/**
	 * Every spawn method in this class, plus both ball removal paths, calls one of these on each
	 * registered listener, in registration order, after the object is set up.
	 */
	public interface ObjectCreationListener {
		void ballCreated(Ball ball);
		void ballDestroyed(Ball ball);
		void itemCreated(Item item);
		void specialCreated(Special special);
		void missileCreated(Missile missile);
		void laserBeamCreated(LaserBeamGroup group);
		void safetyWallCreated(SafetyNetWall safetyNetWall);
		void spikeBallCreated(SpikeBall spikeBall);
		void keyCreated(Key key);
		void bulletCreated(Bullet bullet);
		void brickFragmentCreated(BrickFragment brickFragment);
	}
	
	/**
	 * A pair of objects.
	 */
	private static class Pair {
		/**
		 * Compared by identity in findPair.
		 */
		public Object first;
		public Object second;
		
		public Pair(Object first, Object second) {
			this.first = first;
			this.second = second;
		}
		
		/**
		 * Compares both fields with equals, whereas findPair matches by identity instead.
		 */
		public boolean equals(Object other) {
			if (other instanceof Pair) {
				Pair pother = (Pair) other;
				return pother.first.equals(first) && pother.second.equals(second);
			}
			return false;
		}
		
		public int hashCode() {
			// XOR is symmetric, so Pair(a, b) and Pair(b, a) hash the same even though equals
			// tells them apart.
			return first.hashCode() ^ second.hashCode();
		}
	}

}
