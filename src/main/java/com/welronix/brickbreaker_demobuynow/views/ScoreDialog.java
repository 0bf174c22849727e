/*
 * Builds and animates the level-complete dialog that grows out of the 3D paddle, then shows
 * collected gems, bonus rows and a score summary with rank stars, and finally the reset and
 * continue buttons. The constructor reads the game and profile data, creates the labels and star
 * sprites, and decides which intermediate screens to show; setupNode then lays everything out from
 * the "LevelCompleteDialog" layout dictionary. scheduleInAnimations must be called next: it
 * creates the cancelableActions runner, and the later button handlers append their slide
 * animations to that runner. closeDialog unpauses the scene, detaches the dialog and notifies each
 * Listener with a reset flag. The static output array is scratch space that both the paddle
 * projection and the scale action write into.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.Bonus;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Item;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.highscores.HighScoresManager;
import com.welronix.brickbreaker_demobuynow.object3d.Item3D;
import com.welronix.brickbreaker_demobuynow.object3d.Paddle3D;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.GLUtils;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.ui.View3D;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.ActionRunner;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.TextField;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.MathUtilities;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class ScoreDialog extends View {
	
	/**
	 * Receives the close notification; reset is true only when the dialog closes through the reset
	 * button's white fade.
	 */
	public static interface Listener {
		public void dialogClosed(ScoreDialog scoreDialog, boolean reset);
	}
	
	/**
	 * Scales the dialog along a four-point curve on both axes and, on each frame, resizes the
	 * game-model paddle so its 3D model spans the dialog's on-screen corner, keeping paddle and
	 * dialog the same apparent size while the dialog grows.
	 */
	private static class PaddleLinkedScaleAction extends ScaleAction {
		GLUtils.Unprojector unprojector;
		Paddle paddle;
		Paddle3D paddle3D;
		ScoreDialog dialog;
		public PaddleLinkedScaleAction(ScoreDialog view, Paddle paddle, Paddle3D paddle3D, float length, float initial, float mid1, float mid2, float terminal) {
			// Both rows hold the same values so x and y follow one curve; the first value of each
			// row is replaced by resetInitialScale once setupSize knows the paddle's projected
			// size.
			super(length, view, new float [][] {{initial, mid1, mid2, terminal}, {initial, mid1, mid2, terminal}});
			this.paddle = paddle;
			this.paddle3D = paddle3D;
			dialog = view;
			
		}

		/**
		 * Runs each frame with the curve's current x and y scale, then derives a matching paddle
		 * size from the scaled dialog's corner.
		 */
		@Override
		protected void update(float[] values) {
			dialog.setScale(values[0], values[1]);
			float screenPixelX, screenPixelY;
			// We really want to unproject one point per corner, but the scale is linear, so we'll only do one point.
			screenPixelX = (Director.screenSize.width - (dialog.getWidth() * values[0])) / 2.0f;
			screenPixelY = (Director.screenSize.height - (dialog.getHeight() * values[1])) / 2.0f;
			// unprojector is null until setupUnprojection runs, so this action must not update
			// before setupSize. The depth is the paddle's scaled front Z, so the point lands on
			// the paddle's front face, and the result goes into the shared static output array.
			unprojector.unproject(screenPixelX, screenPixelY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, paddle3D.getScaleZ() * paddle3D.getMaxZ(), output);
			// Resize the paddle to match the unprojected corner.
			paddle.rescale(output[0] * -2, output[1] * -2);
		}

		/**
		 * Only the first control point of each axis changes, so the curve starts at the paddle's
		 * projected scale instead of the 0 that was passed in.
		 */
		public void resetInitialScale(float x, float y) {
			controlPoints[0][0] = x;
			controlPoints[1][0] = y;
		}

		/**
		 * Captures the 3D view's current matrices; setupSize calls this right after updating the
		 * camera so the matrices match the camera's position.
		 */
		public void setupUnprojection(View3D view3d, int[] viewPort) {
			unprojector = new GLUtils.Unprojector(view3d.getModelView(), view3d.getProjection(), viewPort);
		
		}
	}

	/**
	 * Holds Listener objects, which are notified in the order they were added.
	 */
	private Vector listeners = new Vector();
	/**
	 * Static, so it is shared by setupSize and every scale action update across all dialogs; each
	 * call overwrites the x, y and z results.
	 */
	private static float[] output = new float[3];

	
	private OverlayDisplayer paddleFrame;
	private Sprite paddleBackground;
	/**
	 * Defaults only; setupNode overwrites both scales from the layout dictionary.
	 */
	private float finalLevelCompleteScale = .8f;
	private float maxLevelCompleteScale = 1;
	/**
	 * After setupNode this point is relative to paddleFrame, because levelCompleteTextView is a
	 * child of paddleFrame.
	 */
	private Point levelCompleteFinalPosition;
	private GameScene scene;
	private Game game;
	private ConcreteFont scoreLabelFont;
	private ConcreteFont scoreLabelFlashFont;
	private ConcreteFont scoreFont;
	private ConcreteFont scoreFlashFont;
	private int labelValuePadding;
	private int valueYAdjust;
	private Label scoreLabel;
	private Label scoreValue;
	private Label scoreLabelFlash;
	private Label scoreValueFlash;
	private View levelCompleteTextView;
	private Sprite levelCompleteText;
	private Point scoreLabelFlashOffset;
	private View contentView;
	private ConcreteFont bonusFont;
	private View[] bonusViews;
	private int bonusRowSpacing;
	private int bonusStartYOffset;
	private ConcreteFont gemCountFont;
	private int bonusValueYAdjust;
	private int bonusHorizontalPadding;
	private View scoreSummaryView;
	private Label bestScoreLabel;
	private Label bestScoreValue;
	private Sprite levelCompleteGlowText;
	private Sprite levelCompletePopText;
	private View gemViewContainer;
	private GemView[] gemViews;
	private float gemZ;
	private Rect gemsRect;
	private Sprite scoreStar;
	private Sprite baseScoreStar;
	private Sprite bestScoreStar;
	private Sprite baseBestScoreStar;
	private Button resetButton;
	private Button continueButton;
	private View buttonGroup;
	private Label nextLevelLabel;
	private Label nextLevelValue;
	private Sprite nextLevelStar;
	private Sprite baseNextLevelStar;
	private int paddleSlideDistanceForKeyboard;
	/**
	 * Created in scheduleInAnimations. The prompt and name-entry handlers add their animations
	 * here too, each followed by a cancel point.
	 */
	private ActionRunner cancelableActions;
	private int inputFieldTouchScreenTopPadding;
	private Insets.Int bonusBarExpandInsets;
	private PromptView onlinePromptView;
	private NameInputView nameInputView;
	/**
	 * Both flags are fixed in the constructor and select which stages scheduleInAnimations queues.
	 */
	private boolean shouldShowJewelsScreen;
	private boolean shouldShowBonusesScreen;
	private int levelCompleteScoreSummaryExtraPadding;
	
	
	/**
	 * The dialog starts empty of best-score and next-star rows and of buttons; the animations add
	 * those later.
	 */
	public ScoreDialog(GameScene scene) {
		this.scene = scene;
		this.game = scene.getGame();
		this.setInteractionEnabled(true);
		
		// A centred anchor lets setScale grow the dialog about its middle, which matches the
		// centred corner maths in the scale action.
		this.setAnchorPoint(0.5f, 0.5f);
		
		paddleFrame = new OverlayDisplayer();
		paddleBackground = new Sprite("paddle_levelcomplete.ctx");
		addChild(paddleBackground);
		
		contentView = new View();
		addChild(contentView);
		
		paddleFrame.setImage(Layout.getDefaultProperties().getDictionary("LevelCompleteDialog").getImage("paddleImage"));
		// Centres the frame horizontally at the top of the screen.
		paddleFrame.setPosition((Director.screenSize.width - paddleFrame.getWidth()) / 2, 0);
		addChild(paddleFrame);
		
		// Centres the background inside the frame; setupNode later shifts it by backgroundOffset.
		paddleBackground.setPosition((paddleFrame.getWidth() - paddleBackground.getWidth()) / 2 + paddleFrame.getX(),
				(paddleFrame.getHeight() - paddleBackground.getHeight()) / 2 + paddleFrame.getY());
		
		levelCompleteTextView = new View();
		levelCompleteText = new Sprite("text_levelcomplete.ctx");
		levelCompleteTextView.addChild(levelCompleteText);
		levelCompleteGlowText = new Sprite("play_levelcomplete_glow.ctx");
		levelCompleteTextView.addChild(levelCompleteGlowText);
		// The glow and the whole text view start invisible and are faded in by the intro sequence.
		levelCompleteGlowText.setOpacity(0);
		levelCompletePopText = new Sprite("play_levelcomplete_glow.ctx");
		levelCompleteTextView.addChild(levelCompletePopText);				
		paddleFrame.addChild(levelCompleteTextView);
		levelCompleteTextView.setOpacity(0);
		levelCompleteTextView.setAnchorPoint(0.5f, 0.5f);
		// Sized here because setupNode positions the text view at the frame's centre and the score
		// summary relies on its height.
		levelCompleteTextView.sizeToFit();
		
		scoreSummaryView = new View();
		String text = Strings.getString("LevelCompleteScore");
		scoreLabel = new Label(text);
		// A second copy of the label is laid over the original by flashScore using the flash font.
		scoreLabelFlash = new Label(scoreLabel.getText());
		scoreLabel.setAlignment(1);
		scoreLabelFlash.setAlignment(1);
		// Starts at the score without final bonuses; animateInBonuses counts it up to the total
		// with ChangeScoreAction.
		scoreValue = new Label(String.valueOf(game.getLevelScore()));
		scoreValueFlash = new Label(String.valueOf(game.getLevelScore()));

		scoreStar = new Sprite();
		baseScoreStar = new Sprite();
		bestScoreStar = new Sprite();
		baseBestScoreStar = new Sprite();
		
		// Only the current-score row is added now; the best-score and next-star rows join in
		// animateInScoreSummary.
		scoreSummaryView.addChild(scoreLabel);
		scoreSummaryView.addChild(scoreValue);
		scoreSummaryView.addChild(baseScoreStar);
		buttonGroup = new View();
		// The buttons are grouped but buttonGroup is attached to the dialog only at the end of
		// animateInScoreSummary.
		resetButton = new Button("LevelCompleteDialog.resetButton", true);
		resetButton.sizeToFit();
		resetButton.addListener(new Button.Listener() {
			
			@Override
			public void buttonClicked(Button button) {
				resetPressed();				
			}
		});
		buttonGroup.addChild(resetButton);
		continueButton = new Button("LevelCompleteDialog.continueButton", true);
		continueButton.sizeToFit();
		continueButton.addListener(new Button.Listener() {
			
			@Override
			public void buttonClicked(Button button) {
				continuePressed();				
			}
		});
		buttonGroup.addChild(continueButton);
		
		bestScoreLabel = new Label(Strings.getString("LevelCompleteBestScore"));
		bestScoreLabel.setAlignment(1);
		Level level = game.getLevel();
		LevelSet levelSet = game.getLevelSet();
		// The best score comes from the profile entry for this level's set identifier and index,
		// read when the dialog is built.
		Profile.LevelData data = Profile.getProfile().getLevelData(levelSet.getIdentifier(), levelSet.indexOfLevel(level));
		int oldBestScore = data.getBestScore();
		bestScoreValue = new Label(String.valueOf(oldBestScore));
		
		// nextLevel becomes the first star threshold above the old best: with bronze 1000, silver
		// 2000, gold 3000 and an old best of 1500, it is 2000. At or above gold it stays -1 and no
		// next-star row is created.
		int nextLevel = -1;
		if (oldBestScore < level.getBronzeLevel()) {
			nextLevel = level.getBronzeLevel();
		}
		else if (oldBestScore < level.getSilverLevel()) {
			nextLevel = level.getSilverLevel();
		}
		else if (oldBestScore < level.getGoldLevel()) {
			nextLevel = level.getGoldLevel();
		}		
		
		// Uses the score including final bonuses, the value the counting animation ends on.
		scoreStar.setImage(getStarForScore(game.getLevelScoreIncludingFinalBonuses()));
		baseScoreStar.setImage(Image.getImage("star_empty.ctx"));
		

		bestScoreStar.setImage(getStarForScore(oldBestScore));
		baseBestScoreStar.setImage(Image.getImage("star_empty.ctx"));

		// The next-star widgets exist only when a threshold was found, which is why later code
		// checks nextLevelLabel and nextLevelStar for null.
		if (nextLevel != -1) {
			nextLevelLabel = new Label(Strings.getString("LevelCompleteNextStar"));
			nextLevelLabel.setAlignment(1);
			nextLevelValue = new Label(String.valueOf(nextLevel));
			nextLevelStar = new Sprite();
			nextLevelStar.setImage(getStarForScore(nextLevel));
			baseNextLevelStar = new Sprite();
			baseNextLevelStar.setImage(Image.getImage("star_empty.ctx"));
		}
		
		// Any positive count among all item types turns the jewels screen on, even though
		// animateInJewels shows only one group of three.
		int[] itemCounts = game.getItemsCollected();
		for (int i = 0; i < itemCounts.length; i++) {
			if (itemCounts[i] > 0) {
				shouldShowJewelsScreen = true;
				break;
			}
		}
		
		// The bonuses screen appears only when the game recorded at least one bonus.
		shouldShowBonusesScreen = game.getBonuses().size() > 0;
		
		// setupNode must run after every label above exists, because it sets their fonts and
		// rectangles.
		setupNode();
	}
	
	/**
	 * Compares the score with the thresholds from lowest to highest. With bronze 1000, silver 2000
	 * and gold 3000: 999 gives null (no star), 1500 bronze, 2500 silver, 3000 gold. addRankStars
	 * animates only stars whose texture is non-null.
	 */
	private Image getStarForScore(int score) {
		Level level = game.getLevel();
		return (score < level.getBronzeLevel()) ? null :
				((score < level.getSilverLevel()) ? Image.getImage("star_bronze.ctx") :
							((score < level.getGoldLevel()) ? Image.getImage("star_silver.ctx") :
								Image.getImage("star_gold.ctx")));
	}
	
	/**
	 * Reads sizes, fonts and offsets from the layout dictionary and places every row, star and
	 * button; the animations later read the fields set here.
	 */
	private void setupNode() {
		// With the anchor at 0.5, this centres the text on the frame.
		levelCompleteTextView.setPosition(paddleFrame.getWidth() / 2, paddleFrame.getHeight() / 2);
		
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("LevelCompleteDialog");
		
		Insets transparentInsets = dict.getInsets("paddleTransparentInsets");
		paddleFrame.setTransparentInsets(transparentInsets);
		Point backgroundOffset = dict.getPoint("backgroundOffset");
		paddleBackground.setPosition(paddleBackground.getX() + backgroundOffset.getX(), paddleBackground.getY() + backgroundOffset.getY());
		
		levelCompleteFinalPosition = dict.getPoint("levelCompleteFinalPosition");
		// Converts the layout's screen position into paddleFrame coordinates by subtracting the
		// frame's origin.
		levelCompleteFinalPosition.set(levelCompleteFinalPosition.getX() - paddleFrame.getX(), levelCompleteFinalPosition.getY() - paddleFrame.getY());
		finalLevelCompleteScale = dict.getFloat("finalLevelCompleteScale");
		maxLevelCompleteScale = dict.getFloat("maxLevelCompleteScale");
		scoreLabelFont = dict.getFont("scoreLabelFont");
		scoreLabelFlashFont = dict.getFont("scoreLabelFlashFont");
		scoreFont = dict.getFont("scoreFont");
		scoreFlashFont = dict.getFont("scoreFlashFont");
		gemCountFont = dict.getFont("gemCountFont");
		bonusFont = dict.getFont("bonusFont");
		
		Point glowOffset = dict.getPoint("glowOffset");
		// Centres the glow over the text, then shifts it by glowOffset; the pop copy shares that
		// spot and its centred anchor makes its 1 to 2 scale grow from the middle.
		levelCompleteGlowText.setPosition((levelCompleteText.getWidth() - levelCompleteGlowText.getWidth()) / 2 + glowOffset.getX(), (levelCompleteText.getHeight() - levelCompleteGlowText.getHeight()) / 2 + glowOffset.getY());
		levelCompletePopText.setPosition(levelCompleteGlowText.getPosition());
		levelCompletePopText.setAnchorPoint(0.5f, 0.5f);

		gemZ = dict.getFloat("gemZ");
		gemsRect = dict.getRect("gemsRect");
		labelValuePadding = dict.getInt("labelValuePadding");
		valueYAdjust = dict.getInt("valueYAdjust");
		bonusRowSpacing = dict.getInt("bonusRowSpacing");
		bonusStartYOffset = dict.getInt("bonusStartYOffset");

		bonusValueYAdjust = dict.getInt("bonusValueYAdjust");
		bonusHorizontalPadding = dict.getInt("bonusHorizontalPadding");
		this.paddleSlideDistanceForKeyboard = dict.getInt("paddleSlideDistanceForKeyboard");
		inputFieldTouchScreenTopPadding = dict.getInt("inputFieldTouchScreenTopPadding");
		// The amounts the bonus highlight bar extends beyond a row on each side.
		bonusBarExpandInsets = Insets.toInt(dict.getInsets("bonusBarExpand"));
		int summaryRowSpacing = dict.getInt("summaryRowSpacing");

		Rect contentRect = dict.getRect("contentClipRect");
		Point starOffset = dict.getPoint("starOffset");
		Point emptyStarOffset = dict.getPoint("emptyStarOffset");
		
		// The clip rect is set once, but clipping is switched on only while content slides in or
		// out.
		contentView.setClipRect(contentRect);
		
		scoreLabel.setFont(scoreLabelFont);
		scoreLabelFlash.setFont(scoreLabelFlashFont);
		scoreValue.setFont(scoreFont);
		scoreValueFlash.setFont(scoreFlashFont);
		scoreLabelFlashOffset = dict.getPoint("scoreLabelFlashOffset");
		bestScoreLabel.setFont(scoreLabelFont);
		bestScoreValue.setFont(scoreFont);

		if (nextLevelLabel != null) {
			nextLevelLabel.setFont(scoreLabelFont);
			nextLevelValue.setFont(scoreFont);
		}

		scoreValue.sizeToFit();
		scoreLabel.sizeToFit();
		int nextLevelScoreWidth = (nextLevelValue == null) ? 0 : scoreFont.stringWidth(nextLevelValue.getText());
		int bestScoreWidth = scoreFont.stringWidth(bestScoreValue.getText());
		// scoreWidth is the widest of the three value strings, so all stars line up in one column
		// to the right of the longest number.
		int scoreWidth = Math.max(scoreFont.stringWidth(String.valueOf(game.getLevelScoreIncludingFinalBonuses())), Math.max(nextLevelScoreWidth, bestScoreWidth));
		int starSpacing = dict.getInt("scoreStarSpacing");
		// Pushes the shorter label down by the height difference so label and value bottoms align:
		// with a value 30 high and a label 20 high, the label sits at y 10.
		int labelYAdjust = scoreValue.getHeight() - scoreLabel.getHeight();
		// Splits the screen into two equal columns around the padding: with a width of 480 and
		// padding of 20, each column is 230 wide and values start at x 250.
		int valueWidth = (Director.screenSize.width - labelValuePadding) / 2;
		scoreValue.setRect(labelValuePadding + valueWidth, valueYAdjust, valueWidth, scoreValue.getHeight());
		scoreLabel.setRect(0, labelYAdjust, valueWidth, scoreLabel.getHeight());
		
		scoreLabelFlash.setRect(scoreLabel.getX() + scoreLabelFlashOffset.getX(), scoreLabel.getY() + scoreLabelFlashOffset.getY(), scoreLabel.getWidth(), scoreLabel.getHeight());
		scoreValueFlash.setRect(scoreValue.getX(), scoreValue.getY(), scoreValue.getWidth(), scoreValue.getHeight());

		// Each lower row starts below the one above plus summaryRowSpacing, with the same label
		// and value offsets as the first row.
		bestScoreLabel.setRect(scoreLabel.getX(), scoreLabel.getY() + labelYAdjust + scoreLabel.getHeight() + summaryRowSpacing, valueWidth, scoreLabel.getHeight());
		bestScoreValue.setRect(scoreValue.getX(), bestScoreLabel.getY() + valueYAdjust - labelYAdjust, valueWidth, scoreValue.getHeight());
		if (nextLevelLabel != null) {
			nextLevelLabel.setRect(scoreLabel.getX(), bestScoreLabel.getY() + bestScoreLabel.getHeight() + summaryRowSpacing + labelYAdjust, valueWidth, scoreLabel.getHeight());
			nextLevelValue.setRect(scoreValue.getX(), nextLevelLabel.getY() + valueYAdjust - labelYAdjust, valueWidth, scoreValue.getHeight());
		}
		
		// Star column x: past the padding, the label column and the widest number, plus spacing
		// and the layout offset.
		int starX = labelValuePadding + scoreWidth + valueWidth + starSpacing + starOffset.getX();

		// One star height serves every row, taken from the next-star sprite when it exists.
		int starHeight = (nextLevelStar != null) ? nextLevelStar.getHeight() : bestScoreStar.getHeight();
		
		// Bottom-aligns each star with its value row; the empty base star sits at emptyStarOffset
		// from it until the filled star replaces it.
		scoreStar.setPosition(starX, scoreValue.getY() + (scoreValue.getHeight() - starHeight) + starOffset.getY());
		baseScoreStar.setPosition(emptyStarOffset.getX() + starX, scoreStar.getY() + emptyStarOffset.getY());
		bestScoreStar.setPosition(starX, bestScoreValue.getY() + (bestScoreValue.getHeight() - starHeight) + starOffset.getY());
		baseBestScoreStar.setPosition(emptyStarOffset.getX() + starX, bestScoreStar.getY() + emptyStarOffset.getY());
		
		if (nextLevelStar != null) {
			nextLevelStar.setPosition(starX, nextLevelValue.getY() + (nextLevelValue.getHeight() - nextLevelStar.getHeight()) + starOffset.getY());
			baseNextLevelStar.setPosition(emptyStarOffset.getX() + starX, nextLevelStar.getY() + emptyStarOffset.getY());
		}
		
		// Places the summary at the bottom of the frame's opaque area; animateInScoreSummary later
		// slides it to its centred position.
		scoreSummaryView.setY(paddleFrame.getHeight() - transparentInsets.getBottom() - scoreLabel.getHeight() - dict.getInt("scoreBottomPadding"));
		
		int spaceBetweenButtons = dict.getInt("buttonPadding");
		int buttonYAdjust = dict.getInt("buttonYAdjust");
		// Continue sits to the right of reset; the group is then centred horizontally at the
		// frame's bottom, shifted by buttonYAdjust.
		continueButton.setX(resetButton.getWidth() + spaceBetweenButtons);
		buttonGroup.sizeToFit();
		buttonGroup.setPosition((Director.screenSize.width - buttonGroup.getWidth()) / 2, paddleFrame.getY() + paddleFrame.getHeight() - buttonGroup.getHeight() + buttonYAdjust);
		
		// Falls back to 0 when the layout omits this key.
		levelCompleteScoreSummaryExtraPadding = dict.getInt("levelCompleteScoreSummaryExtraPadding", 0);
		
	}
	
	/**
	 * Detaches the buttons at once so a second press can't happen. The path: never prompted leads
	 * to the online prompt; enabled with a name error leads to name entry; every other case closes
	 * the dialog without reset.
	 */
	private void continuePressed() {
		
		buttonGroup.removeFromParent();
		if (!HighScoresManager.getPromptedForOnlineHighScores()) {
			CompositeAction action = new CompositeAction(animateOutScoreSummary(), animateInOnlinePrompt());
			cancelableActions.addAction(action);
			cancelableActions.addCancelPoint();
		}
		else {
			if (HighScoresManager.getOnlineHighScoresEnabled()) {
				if (HighScoresManager.hasNameError()) {					
					CompositeAction action = new CompositeAction(animateOutScoreSummary(), animateInNameEntry());					
					cancelableActions.addAction(action);
					cancelableActions.addCancelPoint();
				}
				else {
					closeDialog(false);					
				}
			}
			else {
				closeDialog(false);
			}
		}
	}
	
	/**
	 * Disables the buttons, fades to white over 0.3 s, and only then fades back in and closes with
	 * reset true, so listeners reset the level while the screen is white.
	 */
	private void resetPressed() {
		buttonGroup.setInteractionEnabled(false);
		Director.fadeOut(.3f, RGBAColor.getWhiteColor(), new Runnable() {

			@Override
			public void run() {
				Director.fadeIn(.3f);
				closeDialog(true);
			}
		});
		
	}

	/**
	 * Music is switched back and the game unpaused before detaching, and listeners are told last,
	 * when the dialog is already off screen.
	 */
	private void closeDialog(boolean reset) {
		SoundManager.stopMusic();
		SoundManager.restoreBackgroundMusic();
		scene.unpauseGame();
		removeFromParent();
		dialogClosed(reset);
	}
	
	private void dialogClosed(boolean reset) {
		int count = listeners.size();
		for (int i = 0; i < count; i++) {
			((Listener)listeners.elementAt(i)).dialogClosed(this, reset);
		}
		
	}

	public void addListener(Listener listener) {
		listeners.addElement(listener);
	}
	
	public void removeListener(Listener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Moves the paddle to the origin and builds the whole timeline. The runner starts
	 * non-cancelable and becomes cancelable only when the score summary is added, so taps during
	 * the intro can't skip it; cancel points split the later stages.
	 */
	public void scheduleInAnimations(GameScene scene) {
		Paddle paddle = game.getRoom().getPaddle();
		paddle.seekTo(0, 0);
		cancelableActions = new ActionRunner(false);
		cancelableActions.setCancelable(false);
		scene.addDelegate(cancelableActions);
		Paddle3D paddle3D = this.scene.getRoomView().getRoom3D().getPaddle3D();
		// 0.5 s curve through 0, 1, 1.2 and 1: the dialog overshoots to 1.2 and settles at full
		// size; setupSize replaces the 0.
		final PaddleLinkedScaleAction scaleAction = new PaddleLinkedScaleAction(this, paddle, paddle3D, .5f, 0, 1f, 1.2f, 1);
		
		// Kept transparent until it is attached and faded in.
		this.setOpacity(0);
	
		// After a 0.25 s wait the dialog is attached; then in parallel it fades in while the 3D
		// paddle fades out, the title pops and glows, and the scale action runs. After a 0.2 s
		// pause the title shrinks into place while the first screen animates in.
		cancelableActions.addAction(new SequenceAction( 
				new WaitAction(0.25f),
				new CallFunctionAction(new Runnable() {

					@Override
					public void run() {										
						// Attached only now, after the first wait; setupSize needs the attached
						// dialog's size and the room view's matrices.
						ScoreDialog.this.scene.addChild(ScoreDialog.this);
						setupSize(scaleAction);
					}
				}),
				new CompositeAction(
						new SequenceAction( 
								new WaitAction(0.25f), new CompositeAction(
										new FadeToAction(0.125f, this, 1),
										new FadeToAction(0.125f, paddle3D, 0)),
										new CallFunctionAction(new Runnable() {

											@Override
											public void run() {
												// The 3D paddle is removed and the game paused only
												// once the dialog is fully opaque.
												ScoreDialog.this.scene.getRoomView().getRoom3D().getPaddle3D().removeFromParent();
												ScoreDialog.this.scene.pauseGame();
											}
										})
								),
								new SequenceAction(
										new WaitAction(0.3f),
										new CompositeAction(
												new SequenceAction(
														new ScaleAction(0.4f, levelCompleteTextView, .4f, maxLevelCompleteScale, maxLevelCompleteScale * 1.25f),
														new ScaleAction(0.075f, levelCompleteTextView, maxLevelCompleteScale * 1.25f, maxLevelCompleteScale * 1.25f, maxLevelCompleteScale)
												),
												new FadeToAction(0.3f, levelCompleteTextView, 1)										
										),
										new FadeToAction(0, levelCompletePopText, 1),
										new CompositeAction(
												new FadeToAction(0.4f, levelCompletePopText, 0),
												new ScaleAction(0.4f, levelCompletePopText, 1, 2)
										),
										new CommonAction.RemoveFromParentAction(levelCompletePopText)),
										new SequenceAction(
												new WaitAction(0.5f),
												new FadeToAction(0.2f, levelCompleteGlowText, 1),												
												new FadeToAction(0.2f, levelCompleteGlowText, 0),
												new CommonAction.RemoveFromParentAction(levelCompleteGlowText)
										),
										scaleAction
								),
								new WaitAction(0.2f),
								new CompositeAction(
										new ScaleAction(0.25f, levelCompleteTextView, maxLevelCompleteScale, finalLevelCompleteScale),
										new MoveAction(0.25f, levelCompleteTextView, levelCompleteFinalPosition),										
										animateInFirstScreen(),
										new SequenceAction(new WaitAction(0.25f), new CallFunctionAction(new Runnable() {
											
											@Override
											public void run() {
												contentView.addChild(scoreSummaryView);
												// From here on a tap may skip to the next cancel
												// point.
												cancelableActions.setCancelable(true);												
											}
										}))
								)
						)
						);
		// Ends the intro stage.
		cancelableActions.addCancelPoint();
		
		// Jewels stay up for 3 s, then leave.
		if (showJewelsScreen()) {
			cancelableActions.addAction(new WaitAction(3));
			cancelableActions.addCancelPoint();
			
			cancelableActions.addAction(animateOutJewels());
		}
		
		// When jewels came first, bonuses animate in here; otherwise they were already the first
		// screen. The hold is 1.5 s plus 0.5 s per bonus, so 3 bonuses hold for 3 s.
		if (showBonusesScreen()) {
			if (showJewelsScreen()) {
				cancelableActions.addAction(animateInBonuses());
				cancelableActions.addCancelPoint();				
			}
			
			cancelableActions.addAction(new WaitAction(1.5f + (game.getBonuses().size() * 0.5f)));
			cancelableActions.addCancelPoint();
			
			cancelableActions.addAction(animateOutBonuses());			
		}
		
		// The summary gets its own stage only if it was not the first screen.
		if (showJewelsScreen() || showBonusesScreen()) {
			cancelableActions.addAction(animateInScoreSummary());
		}
		
	}

	/**
	 * Picks the stage that plays alongside the title settling: jewels, else bonuses, else the
	 * summary, with a 0.25 s lead for the last two.
	 */
	private Action animateInFirstScreen() {
		if (showJewelsScreen()) {
			return animateInJewels();
		}
		else if (showBonusesScreen()) {
			return new SequenceAction(new WaitAction(0.25f), animateInBonuses());						
		}
		else {
			return new SequenceAction(new WaitAction(0.25f), animateInScoreSummary());
		}
	}

	private boolean showJewelsScreen() {
		return shouldShowJewelsScreen;
	}

	private boolean showBonusesScreen() {
		return shouldShowBonusesScreen;
	}

	/**
	 * Builds three gem views and lays them out, then returns a sequence that wipes each gem in
	 * with a growing clip rect, flashes a glow behind it, and ends with a score flash.
	 */
	private Action animateInJewels() {
		gemViews = new GemView[3];
		gemViewContainer = new View();
		gemViewContainer.setRect(gemsRect);
		gemViewContainer.setPosition(gemsRect.getX() - paddleFrame.getX(), gemsRect.getY() - paddleFrame.getY());
		
		int gemViewCount = 0;
		int[] itemCounts = game.getItemsCollected();
		// An offset of 3 picks the second group of item types when the level has gems, so
		// itemCounts must hold at least offset + 3 entries.
		int gemSetOffset = game.getLevel().getGems() != null ? 3 : 0;
		for (int i = 0; i < 3; i++) {
			createGemView(gemViewCount++, i + gemSetOffset, itemCounts[i + gemSetOffset]);
		}
		
		// The container is attached only while the viewports are reset, then detached; the first
		// step of the sequence reattaches it.
		paddleFrame.addChild(gemViewContainer);
		// With gemViewCount at 3, x starts at width - width = 0 and each view sits one third
		// further right.
		int x = gemViewContainer.getWidth() - (gemViewContainer.getWidth() * gemViewCount / 3);
		for (int i = 0; i < gemViewCount; i++) {
			gemViews[i].setX(x);
			gemViews[i].spinningGemView.resetViewport();
			gemViews[i].visible = false;
			x += gemViews[i].getWidth();
		}
		
		paddleFrame.removeChild(gemViewContainer);
		Vector actions = new Vector();
		
		final int clipHeight = gemViewContainer.getHeight();
		actions.addElement(new CallFunctionAction(new Runnable() {
			
			@Override
			public void run() {
				paddleFrame.addChild(gemViewContainer);
				paddleFrame.bringChildToFront(levelCompleteTextView);
				gemViewContainer.setClippingEnabled(true);
				// A clip width of 0 hides the whole container until the first wipe.
				gemViewContainer.setClipRect(0, 0, 0, clipHeight);
			}
		}));
		// Each gem becomes visible, its clip widens over 0.1 s from its left edge to its right
		// edge (a second gem 80 wide wipes from 80 to 160), then clipping is turned off and a glow
		// fades to 0.5 and then 0.3 behind it.
		for (int i = 0; i < gemViewCount; i++) {
			final int startClipX = gemViews[i].getX();
			final int endClipX = gemViews[i].getX() + gemViews[i].getWidth();
			final int index = i;
			actions.addElement(new CallFunctionAction(new Runnable() {
				
				@Override
				public void run() {
					gemViews[index].visible = true;
					gemViewContainer.setClippingEnabled(true);
				}
			}));
			actions.addElement(new ClipAction(gemViewContainer, .1f, 0, 0, startClipX, clipHeight, 0, 0, endClipX, clipHeight));			
			// The flasher covers the gem's width and the 3D area's height, not the count label.
			final GemFlasher flasher = new GemFlasher();
			flasher.setSize(gemViews[i].getWidth(), gemViews[i].spinningGemView.getHeight());
			actions.addElement(new CallFunctionAction(new Runnable() {
				
				@Override
				public void run() {
					gemViewContainer.setClippingEnabled(false);
					gemViews[index].addChild(flasher);
					gemViews[index].sendChildToBack(flasher);
				}
			}));
			actions.addElement(new FadeToAction(0.1f, flasher, 0.5f));
			actions.addElement(new FadeToAction(0.06f, flasher, 0.3f));
		}
		actions.addElement(flashScore());
		
		return new SequenceAction(actions);
	}
	
	/**
	 * Adds transparent flash copies of the score row, fades them in and out over 0.15 s each, then
	 * removes them, 0.3 s in all.
	 */
	private Action flashScore() {
		return new SequenceAction(
		new CallFunctionAction(new Runnable() {
			
			@Override
			public void run() {
				scoreSummaryView.addChild(scoreLabelFlash);
				scoreSummaryView.addChild(scoreValueFlash);
				scoreLabelFlash.setOpacity(0);
				scoreValueFlash.setOpacity(0);
			}
		}),
		new CompositeAction(
				new FadeToAction(.15f, scoreLabelFlash, 1),
				new FadeToAction(.15f, scoreValueFlash, 1)
				),
		new CompositeAction(
				new FadeToAction(.15f, scoreLabelFlash, 0),
				new FadeToAction(.15f, scoreValueFlash, 0)
				),
		new CallFunctionAction(new Runnable() {
			
			@Override
			public void run() {
				scoreSummaryView.removeChild(scoreLabelFlash);
				scoreSummaryView.removeChild(scoreValueFlash);

			}
		})
	);
	
	}

	/**
	 * Each view is a third of the container's width, with the count label at its bottom and the 3D
	 * gem filling the space above it.
	 */
	private void createGemView(int gemViewIndex, int itemType, int numberCollected) {
		GemView gemView = new GemView();
		gemView.setSize(gemViewContainer.getWidth() / 3, gemViewContainer.getHeight());
		gemViews[gemViewIndex] = gemView;
		
		Label label = new Label("x" + numberCollected);
		label.setFont(gemCountFont);
		label.setAlignment(2);
		label.sizeToFit();
		label.setWidth(gemView.getWidth());
		gemView.addChild(label);
		label.setPosition(0, gemView.getHeight() - label.getHeight());
		
		// Turns lighting, flat shading and specular material on only around this view's children,
		// then restores smooth shading and the off specular value so other drawing is unaffected.
		View3D gemView3D = new View3D() {
			@Override
			public void render(GL10 gl) {
				gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 20);
				gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, Item3D.specularOnValue, 0);
				gl.glShadeModel(GL10.GL_FLAT);
				gl.glEnable(GL10.GL_LIGHTING);				
				super.render(gl);
				gl.glDisable(GL10.GL_LIGHTING);
				gl.glShadeModel(GL10.GL_SMOOTH);
				gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, Item3D.specularOffValue, 0);
			}
		};		
		Item3D item3D = new Item3D(new Item(null, itemType), null);
		item3D.removeTransparency();
		item3D.setScale(1);
		// gemZ from the layout sets the gem's depth in its own 3D view.
		item3D.setPosition(0, 0, gemZ);
		gemView3D.addChild(item3D);
		gemView3D.setSize(gemView.getWidth(), gemView.getHeight() - label.getHeight());
		gemView.addChild(gemView3D);
		gemView.spinningGemView = gemView3D;
		gemViewContainer.addChild(gemView);
	}

	/**
	 * Removes the first two gem views 1/12 s apart, then the container with the third one still
	 * inside.
	 */
	private Action animateOutJewels() {		
		return new SequenceAction(
				new CommonAction.RemoveFromParentAction(gemViews[0]),
				new WaitAction(1 / 12.0f),
				new CommonAction.RemoveFromParentAction(gemViews[1]),
				new WaitAction(1 / 12.0f),
				new CommonAction.RemoveFromParentAction(gemViewContainer));
	}	
	
	/**
	 * Builds one row per bonus and a white bar that sweeps down from the first row to just above
	 * the summary in 0.5 s, adding each row as the bar reaches it; meanwhile the score counts up
	 * to its final total, then flashes.
	 */
	private Action animateInBonuses() {
		Vector bonuses = game.getBonuses();
		int bonusCount = bonuses.size();
		
		// Use a placeholder bonus when there are none
		if (bonusCount == 0) {
			bonuses.addElement(new Bonus("Don't show this", 0, false));
			bonusCount++;
		}
		bonusViews = new View[bonusCount];
		for (int i = 0; i < bonusCount; i++) {
			Bonus bonus = (Bonus) bonuses.elementAt(i);
			createBonusItem(i, bonus.getName(), bonus.getValue());
		}
		final View highlight = new View();
		
		// GL_ONE, GL_ONE blending is additive, so the half-opaque white bar brightens whatever it
		// passes over.
		OpenGLState.BlendingModeChanger blendModeChanger = new OpenGLState.BlendingModeChanger(GL10.GL_ONE, GL10.GL_ONE);
		
		highlight.addStateChange(blendModeChanger);
		View firstBonusView = bonusViews[0];
		// The bar starts bonusStartYOffset above the first row and is widened by the expand
		// insets.
		int startHighlightPosition = firstBonusView.getY() - bonusStartYOffset;
		highlight.setRect(firstBonusView.getX() - bonusBarExpandInsets.left, startHighlightPosition - bonusBarExpandInsets.top, firstBonusView.getWidth() + bonusBarExpandInsets.left + bonusBarExpandInsets.right, firstBonusView.getHeight() + bonusBarExpandInsets.top + bonusBarExpandInsets.bottom);
		highlight.setBackgroundColor(RGBAColor.getWhiteColor());
		highlight.setOpacity(0.5f);
		// The sweep ends with the bar's bottom at the summary's top.
		int endHighlightPosition = scoreSummaryView.getY() - highlight.getHeight();

		Vector bonusMoves = new Vector();
		
		float moveDuration = 0.5f;
		// Constant speed: from 100 to 300 in 0.5 s gives 400 pixels per second.
		float pixelsPerSecond = (endHighlightPosition - startHighlightPosition) / moveDuration;
		float lastTime = 0;
		int heightDiff = firstBonusView.getHeight() - highlight.getHeight();
		for (int i = 0; i < bonusCount; i++) {
			// Arrival time at row i is its distance over that speed: a row at 160 with heightDiff
			// 0 takes 60 / 400 = 0.15 s. Waits are the gaps between arrivals, so rows appear on
			// the bar's schedule, and a row that is not later than the one before gets no wait.
			int moveDistance = bonusViews[i].getY() + heightDiff - startHighlightPosition;
			float moveTime = moveDistance / pixelsPerSecond;
			if ((moveTime - lastTime) > 0) {
				bonusMoves.addElement(new WaitAction(moveTime - lastTime));
			}
			else {
				System.out.println("Got a wait time that's less than 0");
			}
			lastTime = moveTime;
			final View viewToAdd = bonusViews[i];		
			
			bonusMoves.addElement(new CallFunctionAction(new Runnable() {

				@Override
				public void run() {
					contentView.addChild(viewToAdd);				
				}
			}));
		}

		CallFunctionAction addHighlightAction = new CallFunctionAction(new Runnable() {

			@Override
			public void run() {
				contentView.addChild(highlight);				
			}
		});
		
		// move the highlight and make the bonuses appear as it passes them
		return new SequenceAction(addHighlightAction, new CompositeAction(
				new MoveAction(moveDuration, highlight, new float[][] {{ 0, 0}, {0, endHighlightPosition - startHighlightPosition }}, true, true),
				new SequenceAction(new WaitAction(moveDuration - 0.15f), new FadeToAction(0.15f, highlight, 0), new CommonAction.RemoveFromParentAction(highlight)),
				new SequenceAction(bonusMoves),
				new SequenceAction(new WaitAction(.1f), new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						// 0.1 s into the sweep the sound plays and scoreValue counts from the
						// level score to the total over 0.5 s.
						SoundManager.play("points_count.ogg");						
					}
				}), new ChangeScoreAction(scoreValue, .5f, game.getLevelScore(), game.getLevelScoreIncludingFinalBonuses()))
				), new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						// Sets the flash copy to the final total so the flash shows the same
						// number as the counted label.
						scoreValueFlash.setText(String.valueOf(game.getLevelScoreIncludingFinalBonuses()));
					}
				}), flashScore());
	}
	
	/**
	 * Row 0 is placed under the settled title (its centre y plus half its scaled height plus
	 * bonusStartYOffset), inside the frame's transparent insets and padding; each later row copies
	 * the row above and sits directly below it.
	 */
	private void createBonusItem(int bonusIndex, String bonusLabel, int bonusValue) {
		View bonusItem = new View();
		bonusViews[bonusIndex] = bonusItem;
		Label label = new Label(bonusLabel);
		Label value = new Label(String.valueOf(bonusValue));
		label.setFont(bonusFont);
		value.setFont(scoreFont);
		bonusItem.addChild(label);
		bonusItem.addChild(value);
		label.setAlignment(0);
		value.setAlignment(1);
		
		if (bonusIndex == 0) {
			label.sizeToFit();
			bonusItem.setRect(paddleFrame.getTransparentInsetLeft() + bonusHorizontalPadding + paddleFrame.getX(), levelCompleteFinalPosition.getY() + (levelCompleteTextView.getHeight() * finalLevelCompleteScale) * .5f + bonusStartYOffset, 
					paddleFrame.getWidth() - paddleFrame.getTransparentInsetLeft() - paddleFrame.getTransparentInsetRight() - (2 * bonusHorizontalPadding), label.getHeight() + bonusRowSpacing);
		}
		else {
			View previous = bonusViews[bonusIndex - 1];
			bonusItem.setRect(previous.getX(), previous.getY() + previous.getHeight(), previous.getWidth(), previous.getHeight());
		}
		// Label and value both fill the row, so their alignments alone separate them; the value is
		// then nudged down by bonusValueYAdjust.
		label.setSize(bonusItem.getWidth(), bonusItem.getHeight());
		value.setSize(bonusItem.getWidth(), bonusItem.getHeight());
		value.setY(bonusValueYAdjust);
	}

	/**
	 * Removes the first row at once and each later row 0.1 s after the previous: 4 rows clear in
	 * 0.3 s.
	 */
	private Action animateOutBonuses() {
		Vector disappearActions = new Vector();
		disappearActions.addElement(new CallFunctionAction(new Runnable() {
			
			@Override
			public void run() {
				bonusViews[0].removeFromParent();
			}
		}));
		for (int i = 1; i < bonusViews.length; i++) {
			disappearActions.addElement(new WaitAction(0.1f));
			final View viewToRemove = bonusViews[i];
			disappearActions.addElement(new CallFunctionAction(new Runnable() {
				
				@Override
				public void run() {
					viewToRemove.removeFromParent();
				}
			}));
		
		}
		
		return new SequenceAction(disappearActions);
	}
	
	/**
	 * Adds the best-score and next-star rows, moves the title into contentView, slides the summary
	 * to its centred spot, pops the stars and finally shows the buttons.
	 */
	private Action animateInScoreSummary() {
		float top = levelCompleteFinalPosition.getY() + levelCompleteText.getHeight() / 2 + levelCompleteScoreSummaryExtraPadding;
		float bottom = contentView.getClipRect().getHeightf();
		float availableHeight = bottom - top;
		float summaryBottom = (nextLevelLabel == null) ? bestScoreLabel.getY() + bestScoreLabel.getHeight() : nextLevelLabel.getY() + nextLevelLabel.getHeight();
		// Centres the summary in the space between the title's bottom and the clip bottom: top
		// 100, bottom 400 and summary height 150 give available 300, padding 75 and an end
		// position of 175.
		float padding = (int)(availableHeight - summaryBottom) / 2;

		final float endPosition = top + padding;
		
		return new SequenceAction(
				new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						contentView.setClippingEnabled(true);
						scoreSummaryView.addChild(bestScoreLabel);
						scoreSummaryView.addChild(baseBestScoreStar);
						scoreSummaryView.addChild(bestScoreValue);
						if (nextLevelLabel != null) {
							scoreSummaryView.addChild(nextLevelLabel);
							scoreSummaryView.addChild(nextLevelValue);
							scoreSummaryView.addChild(baseNextLevelStar);
						}
						// Adds the current parent's x before reparenting into contentView at index
						// 0, so the title's x stays the same across the move.
						levelCompleteTextView.setX(levelCompleteTextView.getX() + levelCompleteTextView.getSuperView().getRectX());
						levelCompleteTextView.removeFromParent();
						contentView.insertChild(levelCompleteTextView, 0);						
					}
				}),
				new MoveAction(0.5f, scoreSummaryView, new float[][] {{0, 0}, {scoreSummaryView.getY(), endPosition}}, false, true),
				new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						contentView.setClippingEnabled(false);
					}
				}),
				addRankStars(),
				new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						// The buttons appear only after every star has popped.
						ScoreDialog.this.addChild(buttonGroup);
					}
				})
				);
	}

	/**
	 * Queues a pop for each of the three stars that has a texture, in summary order, each after a
	 * 0.1 s pause.
	 */
	private Action addRankStars() {
		Vector v = new Vector();
		if (scoreStar != null && scoreStar.texture != null) {
			addActionsForStar(scoreStar, baseScoreStar, v);
		}
		if (bestScoreStar != null && bestScoreStar.texture != null) {
			addActionsForStar(bestScoreStar, baseBestScoreStar, v);
		}
		if (nextLevelStar != null && nextLevelStar.texture != null) {
			addActionsForStar(nextLevelStar, baseNextLevelStar, v);
		}
		return new SequenceAction(v);
	}

	/**
	 * The star fades in while shrinking from 5 to 1 about its centre over 0.3 s, then the empty
	 * base star under it is removed.
	 */
	private void addActionsForStar(final Sprite star, final Sprite baseStar, Vector v) {
		v.addElement(new WaitAction(.1f));
		if (star != null && star.texture != null) {
			star.setAnchorPoint(0.5f, 0.5f);
			star.setOpacity(0);
			v.addElement(new CallFunctionAction(new Runnable() {
				
				@Override
				public void run() {
					scoreSummaryView.addChild(star);
				}
			}));
			v.addElement(new CompositeAction(
					new FadeToAction(.3f, star, 1),
					new ScaleAction(.3f, star, 5, 5, 1)
					));
			v.addElement(new CommonAction.RemoveFromParentAction(baseStar));
		}
	}

	/**
	 * The start y is captured when this action is built, at the button press. The summary slides
	 * until its bottom reaches the title's final y, the title moves by the same amount, and both
	 * are then removed.
	 */
	private SequenceAction animateOutScoreSummary() {
		final int startPosition = scoreSummaryView.getY();
		final int endPosition = levelCompleteFinalPosition.getY() - scoreSummaryView.getHeight();
		return new SequenceAction(
				new CallFunctionAction(new Runnable() {

					@Override
					public void run() {
						contentView.setClippingEnabled(true);
					}
				}),
				new CompositeAction(
						new MoveAction(.5f, scoreSummaryView, new float[][] {{0, 0}, {startPosition, endPosition}}, false, true),
						new MoveAction(.5f, levelCompleteTextView, new float[][] {{0, 0}, {0, endPosition - startPosition}}, true, true)
						),
				new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						contentView.setClippingEnabled(false);
						scoreSummaryView.removeFromParent();
						levelCompleteTextView.removeFromParent();
					}
				})
				);
	}

	/**
	 * Centres the prompt in the content clip rect and slides it up from one screen height below
	 * over 0.5 s. Either button marks the user as prompted; tag 0 enables online scores and moves
	 * on to name entry, and any other tag disables them and closes.
	 */
	private Action animateInOnlinePrompt() {
		onlinePromptView = new PromptView(Strings.getString("TurnOnLeaderboardsPrompt"), 1, new Button.Listener() {
			
			@Override
			public void buttonClicked(Button button) {
				HighScoresManager.setPromptedForHighScoresEnabled(true);
				if (button.tag == 0) {
					HighScoresManager.setOnlineHighScoresEnabled(true);
					CompositeAction action = new CompositeAction(animateOutOnlinePrompt(), animateInNameEntry());
					cancelableActions.addAction(action);
					cancelableActions.addCancelPoint();
				}
				else {
					HighScoresManager.setOnlineHighScoresEnabled(false);
					closeDialog(false);
				}
			}
		});
		Rect clipRect = contentView.getClipRect();
		onlinePromptView.sizeToFit();
		
		// With a clip 300 wide at x 10 and a prompt 200 wide, finalX = (300 - 200) / 2 + 10 = 60.
		final int finalX = (clipRect.getWidth() - onlinePromptView.getWidth()) / 2 + clipRect.getX();
		final int finalY = (clipRect.getHeight() - onlinePromptView.getHeight()) / 2 + clipRect.getY();
		int startY = finalY + Director.screenSize.height;
		
		return new SequenceAction(
				new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						contentView.setClippingEnabled(true);
						contentView.addChild(onlinePromptView);						
					}
				}),
				new MoveAction(.5f, onlinePromptView, new float [][] {{finalX, finalX}, {startY, finalY}}, false, false),
				new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						contentView.setClippingEnabled(false);						
					}
				}));
	}
	
	/**
	 * Input is disabled before the slide so the prompt can't fire twice; it moves up one screen
	 * height, then is removed.
	 */
	private Action animateOutOnlinePrompt() {
		onlinePromptView.setInteractionEnabled(false);
		return new SequenceAction(
				new CallFunctionAction(new Runnable() {

					@Override
					public void run() {
						contentView.setClippingEnabled(true);
					}
				}),
				new MoveAction(.5f, onlinePromptView, new float[][] {{0, 0}, {0, -Director.screenSize.height}}, true, true),
				new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						onlinePromptView.removeFromParent();
						contentView.setClippingEnabled(false);						
					}
				})
				);
	}

	/**
	 * The field's width is the frame's inner width less the bonus padding on both sides. Tag 0
	 * saves the typed name, submits scores and closes; any other tag disables online scores and
	 * closes.
	 */
	private Action animateInNameEntry() {
		int maxWidth = paddleFrame.getWidth() - paddleFrame.getTransparentInsetLeft() - paddleFrame.getTransparentInsetRight() - bonusHorizontalPadding * 2;
		nameInputView = new NameInputView(maxWidth, new Button.Listener() {
			
			@Override
			public void buttonClicked(Button button) {
				HighScoresManager.setPromptedForHighScoresEnabled(true);
				if (button.tag == 0) {
					HighScoresManager.setName(nameInputView.getInput());
					HighScoresManager.submitScores();
					closeDialog(false);
				}
				else {
					HighScoresManager.setOnlineHighScoresEnabled(false);
					closeDialog(false);
				}
			}
		});
		nameInputView.sizeToFit();
		// Pre-fills the field with the stored name.
		nameInputView.setInput(HighScoresManager.getName());
		
		int left = paddleFrame.getX() + paddleFrame.getTransparentInsetLeft();
		final int finalX = left + (maxWidth - nameInputView.getWidth()) / 2 + bonusHorizontalPadding;
		int top = paddleFrame.getY() + paddleFrame.getTransparentInsetTop();
		// Centres the view vertically in the frame's opaque area.
		int finalY = (paddleFrame.getHeight() - paddleFrame.getTransparentInsetTop() - paddleFrame.getTransparentInsetBottom() - nameInputView.getHeight()) / 2 + top;
		// Without a physical keyboard, keep the input near the top so the on-screen keyboard doesn't cover it
		if (!Director.hasPhysicalKeyboard()) {
			finalY = top + inputFieldTouchScreenTopPadding;
		}
		int startY = finalY + Director.screenSize.height;
		return new SequenceAction(
				new CallFunctionAction(new Runnable() {

					@Override
					public void run() {
						contentView.setClippingEnabled(true);
						contentView.addChild(nameInputView);						
					}
				}),
				new MoveAction(.5f, nameInputView, new float [][] {{finalX, finalX}, {startY, finalY}}, false, false),
				new CallFunctionAction(new Runnable() {
					
					@Override
					public void run() {
						contentView.setClippingEnabled(false);						
	
						// On touch screens, editing slides the frame, background and content up by
						// paddleSlideDistanceForKeyboard and back when editing stops. The original
						// y values are captured when the listener is created, after the slide-in
						// has finished.
						if (Director.hasPhysicalKeyboard() == false) {
							nameInputView.getTextField().addListener(new TextField.Listener() {
								int oldPaddleFrameY = paddleFrame.getY();
								int oldPaddleBackgroundY = paddleBackground.getY();
								int oldContentViewY = contentView.getY();
								
								@Override
								public void textChanged(TextField source,
										String newText) {
								}

								@Override
								public void startedEditing(TextField source) {
									int paddleX = paddleFrame.getX();
									int backgroundX = paddleBackground.getX();
									int contentX = contentView.getX();
									
									paddleFrame.addAction(new MoveAction(.25f, paddleFrame, new float [][] {{paddleX, paddleX}, {oldPaddleFrameY, oldPaddleFrameY - paddleSlideDistanceForKeyboard}}, false, false));
									paddleBackground.addAction(new MoveAction(.25f, paddleBackground, new float [][] {{backgroundX, backgroundX}, {oldPaddleBackgroundY, oldPaddleBackgroundY - paddleSlideDistanceForKeyboard}}, false, false));
									contentView.addAction(new MoveAction(.25f, contentView, new float [][] {{contentX, contentX}, {oldContentViewY, oldContentViewY - paddleSlideDistanceForKeyboard}}, false, false));
								}

								@Override
								public void stoppedEditing(TextField source) {
									int paddleX = paddleFrame.getX();
									int backgroundX = paddleBackground.getX();
									int contentX = contentView.getX();

									paddleFrame.addAction(new MoveAction(.25f, paddleFrame, new float [][] {{paddleX, paddleX}, {oldPaddleFrameY - paddleSlideDistanceForKeyboard, oldPaddleFrameY}}, false, false));
									paddleBackground.addAction(new MoveAction(.25f, paddleBackground, new float [][] {{backgroundX, backgroundX}, {oldPaddleBackgroundY - paddleSlideDistanceForKeyboard, oldPaddleBackgroundY}}, false, false));
									contentView.addAction(new MoveAction(.25f, contentView, new float [][] {{contentX, contentX}, {oldContentViewY - paddleSlideDistanceForKeyboard, oldContentViewY}}, false, false));
								}
								
								@Override
								public void addedRow(TextField source, int newRowHeight) {
								}
							});
						}
						// Focus is set only after the view has settled.
						nameInputView.setInitialFocus();
					}
				}));
	}
	
	/**
	 * Projects the paddle's corner to screen pixels and sets the dialog to exactly that size as
	 * its starting scale, then prepares the scale action's unprojector.
	 */
	private void setupSize(PaddleLinkedScaleAction action) {
		Paddle paddle = game.getRoom().getPaddle();
		int[] viewPort = {0, 0, Director.screenSize.width, Director.screenSize.height};
		// Project the paddle's corner to find its size on screen
		GLUtils.gluProject(paddle.getWidth() * 0.5f, paddle.getHeight() * 0.5f, scene.getRoomView().getRoom3D().getPaddle3D().getMaxZ(), scene.getRoomView().getModelView(), scene.getRoomView().getProjection(), viewPort, output);
		// Doubling the corner's x and subtracting the screen width gives the full width of a
		// paddle centred on screen: with a screen of 480 and a corner at 340, it is 200 pixels,
		// and a dialog 400 wide starts at scale 0.5.
		float widthInPixels = output[0] * 2 - Director.screenSize.width;
		float initialScaleX = widthInPixels / getWidth();
		float heightInPixels = output[1] * 2 - Director.screenSize.height;
		float initialScaleY = heightInPixels / getHeight();
		setScale(initialScaleX, initialScaleY);
		action.resetInitialScale(initialScaleX, initialScaleY);
		// Updates the camera before the matrices are captured, so unprojection uses the same view
		// the player sees.
		scene.getRoomView().getCameraController().update(0);
		action.setupUnprojection(scene.getRoomView(), viewPort);
		scene.getRoomView().getRoom3D().blendPaddle();
	}
	
	/**
	 * Keeps the 3D child so animateInJewels can reset its viewport after layout.
	 */
	private static class GemView extends View {
		public View3D spinningGemView;
	}

	/**
	 * A glow texture drawn with additive blending, added behind a gem as it is revealed.
	 */
	private static class GemFlasher extends View {
		
		public GemFlasher() {
			texture = (Texture2D) Image.getImage("powerup_glow.ctx").getNativeObject();
			OpenGLState.BlendingModeChanger blendModeChanger = new OpenGLState.BlendingModeChanger(GL10.GL_ONE, GL10.GL_ONE);
			this.addStateChange(blendModeChanger);
		}	
	}
	
	/**
	 * Interpolates one value from the old score to the new one and shows it rounded, so 1250.4
	 * displays as 1250.
	 */
	private static class ChangeScoreAction extends BezierAction {

		private Label label;
		public ChangeScoreAction(Label label, float duration, int oldPoints, int newPoints) {
			super(duration, new float[][] {{oldPoints, newPoints}});
			this.label = label;
		}

		@Override
		protected void update(float[] point) {
			label.setText(String.valueOf(MathUtilities.round(point[0])));
		}

		@Override
		public Action deepCopy() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Interpolates the x, y, width and height of a clip rect and applies them rounded on each
	 * frame; the copy constructor shares the same target view.
	 */
	private static class ClipAction extends BezierAction {
		private View viewToClip;

		public ClipAction(ClipAction otherAction) {
			super(otherAction);
			this.viewToClip = otherAction.viewToClip;
		}

		public ClipAction(View view, float length, int x1, int y1, int w1, int h1,
				int x2, int y2, int w2, int h2) {
			super(length, new float [][] {{x1, x2}, {y1, y2}, {w1, w2}, {h1, h2}});

			viewToClip = view;
		}

		@Override
		protected void update(float[] point) {
			viewToClip.setClipRect(MathUtilities.round(point[0]), MathUtilities.round(point[1]), MathUtilities.round(point[2]), MathUtilities.round(point[3]));
		}

		@Override
		public Action deepCopy() {
			return new ClipAction(this);
		}
	}
}
