/*
 * Edits the properties of every brick in the preview view's current selection from one menu.
 * gatherInfo takes a snapshot of the selection: it copies the first brick's values into fields and
 * gives each property group one of three states: inherited from the style's prototype brick,
 * overridden, or differing across the selection. resetUI then turns those fields into label text
 * and toggle states. Each change handler reads input from a prompt, a toggle or a nested submenu
 * and writes the value into every selected brick through forEveryBrick. It then calls gatherInfo
 * and resetUI again so the summary matches the bricks, and it refreshes the room preview when
 * geometry or textures change. The submenus are inner classes, so their callbacks reach the outer
 * setters directly.
 */
package com.welronix.brickbreaker_demobuynow.editor.menu;

import com.welronix.brickbreaker_demobuynow.editor.views.RoomPreviewView;
import com.welronix.brickbreaker_demobuynow.game.BrickInfo;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.Special;
import com.welronix.brickbreaker_demobuynow.views.InputView;
import com.welronix.brickbreaker_demobuynow.views.PromptView;
import com.welronix.system.Image;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Label;
import com.welronix.util.Insets;
import com.welronix.util.RGBAColor;
import com.welronix.util.Set;
import com.welronix.util.StringUtil;

import java.util.Collections;
import java.util.Enumeration;

/**
 * Builds its rows with the PropertiesMenu helpers. makeButtonLabelGroup leaves the new toggle in
 * outButton and its caption in outLabel, so both must be read before the next call replaces them.
 */
public class BrickPropertiesMenu extends PropertiesMenu {
    /**
     * Values stored in every *Setting field. INHERIT means the first brick matches its style's
     * prototype. OVERRIDE means it differs from the prototype. MULTIPLE_VALUES means at least one
     * other selected brick differs from the first.
     */
    private static final int OVERRIDE = 1;
    private static final int INHERIT = 0;
    private static final int MULTIPLE_VALUES = 2;
    /**
     * Cached copies of the first selected brick's properties, written by gatherInfo and read by
     * resetUI and as the default text of the prompts. They describe the whole selection only where
     * the matching *Setting is not MULTIPLE_VALUES.
     */
    private String style;
    private float alpha;
    private float red;
    private float green;
    private float blue;
    private int hp;
    private int maxHP;
    private int type;
    /**
     * Unlike the other cached fields, x, y and z hold the minimum coordinate over all selected
     * bricks, not the first brick's.
     */
    private int x;
    private int y;
    private int z;
    /**
     * Start at 1 so that an empty selection, where gatherInfo assigns nothing, still shows a 1x1x1
     * size.
     */
    private int height = 1;
    private int width = 1;
    private int depth = 1;
    private int specialOverride;
    private float specialProbabilityOverride;
    private int itemOverride;
    private float itemProbabilityOverride;
    private float keyProbabilityOverride;
    private boolean initiallyHidden;
    private int switchID;
    /**
     * Filled from the brick's switchingID field; the "switched by" mask.
     */
    private int switchableID;
    /**
     * Live selection from the preview view. Elements are cast to BrickInfo, and every edit mutates
     * those objects in place.
     */
    private Set bricks;
    private Level level;
    /**
     * Kept by reference from the first brick; gatherInfo tests these arrays against other bricks
     * with == and !=.
     */
    private String[][] textures;
    private String[][] selectedTextures;
    /**
     * Each *Setting field holds INHERIT, OVERRIDE or MULTIPLE_VALUES for one property group.
     * gatherInfo recomputes them after every edit.
     */
    private int colorSetting;
    private Label colorLabel;
    private RoomPreviewView previewView;
    private Label styleLabel;
    private int styleSetting;
    private int itemSetting;
    private Label itemLabel;
    private int hpSetting;
    private Label hpLabel;
    private int typeSetting;
    /**
     * Entry i of TEXTURES and entry i of TEXTURES_SELECTED form one choice in TexturePickerMenu,
     * whose button tags are these indices. The two arrays must stay the same length.
     */
    private static final String[] TEXTURES = new String[] {"brick_texture.png", "metal.png", "crate.png"};
    private static final String[] TEXTURES_SELECTED = new String[] {"brick_texture.png", "metal.png", "crate.png"};
    private int specialSetting;
    private int keySetting;
    private Label specialLabel;
    private int switchSetting;
    private int textureSetting;
    /**
     * Texture repeat counts per axis, defaulting to 1 for the same empty-selection reason as the
     * size fields.
     */
    private int texScaleX = 1;
    private int texScaleY = 1;
    private int texScaleZ = 1;
    private int textureRepeatSetting;
    private int sizeSetting;
    private Label typeLabel;
    private Button indestructibleButton;
    private Button explodingButton;
    private Button switchButton;
    private Button switchingButton;
    private Button initiallyHiddenButton;
    private Button treasureButton;
    private Label sizeLabel;
    private Label textureRepeatLabel;
    private Label textureLabel;
    private Label switchLabel;
    private Label keyLabel;

    /**
     * Callback that forEveryBrick applies to each selected brick. The setters pass anonymous
     * instances that capture their final parameters.
     */
    private interface BrickProcessor {
        void process(BrickInfo b);
    }
    
    /**
     * bricks and level must be assigned before gatherInfo, which reads both. resetUI must run
     * after every label and toggle below exists, because it writes to all of them.
     */
    public BrickPropertiesMenu(MenuView parent, Level level, RoomPreviewView previewView) {
        
        super(parent);
        
        this.previewView = previewView;
        
        // The selection is read once here; the menu keeps editing this set for its whole life.
        this.bricks = previewView.getSelection();
        this.level = level;
        
        gatherInfo();
        
        styleLabel = addLabel();
        addButton("Change Style").addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                changeStyle();
            }
        });

        sizeLabel = addLabel();
        addButton("Change Size").addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                changeSize();
            }
        });
        
        hpLabel = addLabel();
        addButton("Change HP").addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                changeHP();
            }
        });

        typeLabel = addLabel();

        // One listener serves all the type toggles except Initially Hidden. typeChanged rebuilds
        // the whole bit mask from every button, so it does not matter which one fired.
        Button.Listener typeChangedListener = new Button.Listener() {
            public void buttonClicked(Button b) {
                typeChanged();
            }
        };
        
        // Each group yields a toggle in outButton and a caption in outLabel, captured immediately
        // before the next group replaces them.
        makeButtonLabelGroup();
        indestructibleButton = outButton;
        indestructibleButton.addListener(typeChangedListener);
        outLabel.setText("Indestructible");

        makeButtonLabelGroup();
        explodingButton = outButton;
        explodingButton.addListener(typeChangedListener);
        outLabel.setText("Exploding");

        makeButtonLabelGroup();
        switchButton = outButton;
        switchButton.addListener(typeChangedListener);
        outLabel.setText("Switch");

        makeButtonLabelGroup();
        switchingButton = outButton;
        switchingButton.addListener(typeChangedListener);
        outLabel.setText("Switchable (disappearing)");

        // Initially Hidden is a separate boolean on the brick, not a bit of type, so it gets its
        // own handler.
        makeButtonLabelGroup();
        initiallyHiddenButton = outButton;
        initiallyHiddenButton.addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                initiallyHiddenChanged();
            }
        });
        outLabel.setText("Initially Hidden:");

        makeButtonLabelGroup();
        treasureButton = outButton;
        treasureButton.addListener(typeChangedListener);
        outLabel.setText("Treasure");

        textureLabel = addLabel();
        Button changeTextureButton = addButton("Change Texture");
        changeTextureButton.addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                changeTexture();
            }
        });
        // The button is added but not interactive, so changeTexture is not reached from it. The
        // label above still reports the current textures.
        changeTextureButton.setInteractionEnabled(false);
        
        switchLabel = addLabel();
        addButton("Change Switches").addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                changeSwitches();
            }
        });
        addButton("Change Switched By").addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                changeSwitchedBy();
            }
        });

        itemLabel = addLabel();
        addButton("Change Item").addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                changeItem();
            }
        });
        addButton("Change Item Frequency").addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                changeItemFrequency();
            }
        });

        keyLabel = addLabel();
        addButton("Change Key Frequency").addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                changeKeyFrequency();
            }
        });
        
        specialLabel = addLabel();
        addButton("Change Special").addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                changeSpecial();
            }
        });
        addButton("Change Special Frequency").addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                changeSpecialFrequency();
            }
        });
        
        colorLabel = addLabel();
        addButton("Change Color").addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                changeColor();
            }
        });
        
        textureRepeatLabel = addLabel();
        addButton("Change Texture Repeat").addListener(new Button.Listener() {
            public void buttonClicked(Button b) {
                changeTextureRepeat();
            }
        });
        
        // Runs last so every field set by gatherInfo is shown on the widgets created above.
        resetUI();
    }

    /**
     * Sizes the label to the parent's width minus the menu's left and right margins, and to one
     * line of its font.
     */
    private Label addLabel() {
        Label l = new Label();
        Insets margins = getMargins();
        l.setSize(parent.getWidth() - margins.getLeft()-margins.getRight(), l.getFont().getHeight());
        addMenuItem(l, 0);
        return l;
    }

    /**
     * Reads only the cached fields and settings and writes them to the widgets. Call it after
     * gatherInfo whenever the bricks change, or the labels show stale values.
     */
    private void resetUI() {
        if (styleSetting == MULTIPLE_VALUES)
            styleLabel.setText("Style: <multiple values>");
        else if (style == null)
            styleLabel.setText("Style: <default>");
        else
            styleLabel.setText("Style: " + style);
        // The label is tinted with the bricks' own color so it doubles as a swatch. It falls back
        // to white when the selection has mixed colors.
        if (colorSetting == MULTIPLE_VALUES) {
            colorLabel.setColor(RGBAColor.getWhiteColor());
            colorLabel.setText("Color: <multiple values>");
        } else {
            colorLabel.setText("Color: R:" + red + " G:" + green + " B:" + blue + " A:" + alpha);
            colorLabel.setColor(red, green, blue, alpha);
        }
        if (hpSetting == MULTIPLE_VALUES) {
            hpLabel.setText("HP: <multiple values>");
            hpLabel.setColor(RGBAColor.getWhiteColor());
        } else {
            hpLabel.setText("HP: " + this.hp + "/" + this.maxHP);
            // Float division keeps the fraction: hp 1 of maxHP 4 gives 0.25 and turns the label
            // red, where integer division would give 0. With hp 0 and maxHP 0 the ratio is NaN,
            // which fails every comparison, so the label stays white.
            if ((float)hp / (float)maxHP <= 0.25f)
                hpLabel.setColor(RGBAColor.getRedColor());
            else if ((float)hp / (float)maxHP <= 0.25f)
                hpLabel.setColor(RGBAColor.getYellowColor());
            else
                hpLabel.setColor(RGBAColor.getWhiteColor());
        }
        // The label only states the mode; the individual type bits are shown on the toggles below.
        if (typeSetting == MULTIPLE_VALUES) {
            typeLabel.setText("Type: <multiple values>");
        } else if (typeSetting == INHERIT) {
            typeLabel.setText("Type: <inherited>");
        } else {
            typeLabel.setText("Type:");
        }
        // Bit layout of type: 1 indestructible, 2 exploding, 4 switch, 8 switchable, 0x10
        // treasure. typeChanged uses the same bits. For example, type 5 selects Indestructible and
        // Switch. Under MULTIPLE_VALUES the toggles show the last brick's type, because gatherInfo
        // overwrites type for every brick.
        indestructibleButton.setSelected((type & 1) != 0);
        explodingButton.setSelected((type & 2) != 0);
        switchButton.setSelected((type & 4) != 0);
        switchingButton.setSelected((type & 8) != 0);
        treasureButton.setSelected((type & 0x10) != 0);
        initiallyHiddenButton.setSelected(initiallyHidden);

        if (sizeSetting == MULTIPLE_VALUES)
            sizeLabel.setText("Size: <multiple values>");
        else
            sizeLabel.setText("Size: " + width + "x" + height + "x" + depth);

        if (textureRepeatSetting == MULTIPLE_VALUES)
            textureRepeatLabel.setText("Texture Reps: <multiple values>");
        else
            textureRepeatLabel.setText("Size: " + texScaleX + "x" + texScaleY + "x" + texScaleZ);

        
        // Only the first row of each two-dimensional texture array is shown. A null or empty array
        // leaves tex or selectedTex null, which prints as "null".
        if (textureSetting == MULTIPLE_VALUES)
            textureLabel.setText("Texture: <multiple values>");
        else {
            String[] tex = null, selectedTex = null;
            if (textures != null && textures.length > 0)
                tex = textures[0];
            if (selectedTextures != null && selectedTextures.length > 0)
                selectedTex = selectedTextures[0];
            textureLabel.setText("Texture: " + tex + "/" + selectedTex);
        }

        if (itemSetting == MULTIPLE_VALUES)
            itemLabel.setText("Item: <multiple values>");
        else {
            // -1 is the sentinel for "use the level's drop rate". The exact float comparison works
            // because the frequency handlers store exactly -1 for it.
            String itemOverrideString = String.valueOf(itemProbabilityOverride);
            if (itemProbabilityOverride == -1)
                itemOverrideString = "Level Drop Rate";
            String itemNameString = "Item" + itemOverride;
            // -1 is the "no override" value that OverrideSelectionMenu assigns to its first
            // button.
            if (itemOverride == -1)
                itemNameString = "No Override";
            itemLabel.setText("Item: " + itemNameString + "@" + itemOverrideString);
        }
        if (keySetting == MULTIPLE_VALUES)
            keyLabel.setText("Key: <multiple values>");
        else {
            String frequency = String.valueOf(keyProbabilityOverride);
            if (keyProbabilityOverride == -1)
                frequency = "Level Drop Rate";
            keyLabel.setText("Key: " + frequency);
        }
        if (specialSetting == MULTIPLE_VALUES)
            specialLabel.setText("Special: <multiple values>");
        else {
            String frequency = String.valueOf(specialProbabilityOverride);
            if (specialProbabilityOverride == -1)
                frequency = "Level Drop Rate";
            String typeName;
            // -1 again means no override; any other value is turned into a name by Special.
            if (specialOverride == -1)
                typeName = "No Override";
            else
                typeName = Special.getSpecialName(specialOverride);
            specialLabel.setText("Special: " + typeName + "@" + frequency);
        }
        
        // Both masks are printed in hex. Bit i corresponds to "Switch i+1" in SwitchMenuView, so
        // mask 5 means switches 1 and 3.
        if (switchSetting == MULTIPLE_VALUES)
            switchLabel.setText("Switch: <multiple values>");
        else
            switchLabel.setText("Switch: switches " + Integer.toHexString(switchID) + "; switched by " + Integer.toHexString(switchableID));
        
    }

    /**
     * The first brick sets every cached value and every *Setting, by comparing the brick with its
     * style's prototype. Every later brick can only lower a setting to MULTIPLE_VALUES, by
     * comparing it with the first brick's cached values. Each setting is assigned anew in the
     * first-brick branch, so a MULTIPLE_VALUES left from an earlier pass never survives on a
     * non-empty selection. On an empty selection the loop does not run and all fields keep their
     * previous values.
     */
    private void gatherInfo() {
        
        boolean first = true;
        for (Enumeration benum = Collections.enumeration(bricks); benum.hasMoreElements(); ) {
            BrickInfo b = (BrickInfo)benum.nextElement();
            if (first) {
                this.style = b.style;
                // A null style counts as inherited and is passed unchanged to getPrototypeBrick.
                styleSetting = style == null ? INHERIT : OVERRIDE;
                
                BrickInfo protoBrick = level.getTheme().getPrototypeBrick(this.style);
                
                this.alpha = b.a;
                this.red = b.r;
                this.green = b.g;
                this.blue = b.b;
                // Float equality is exact, so the color counts as inherited only if all four
                // channels match the prototype exactly.
                colorSetting = (alpha == protoBrick.a && red == protoBrick.r && green == protoBrick.g && blue == protoBrick.b) ? INHERIT : OVERRIDE;

                this.hp = b.initialHP;
                this.maxHP = b.maxHP;
                hpSetting = (hp == protoBrick.initialHP && maxHP == protoBrick.maxHP) ? INHERIT : OVERRIDE;

                this.type = b.type;
                typeSetting = (type == protoBrick.type) ? INHERIT : OVERRIDE;

                this.x = b.x;
                this.y = b.y;
                this.z = b.z;
                this.width = b.width;
                this.height = b.height;
                this.depth = b.depth;
                sizeSetting = (width == protoBrick.width && height == protoBrick.height && depth == protoBrick.depth) ? INHERIT : OVERRIDE;

                this.texScaleX = b.texScaleX;
                this.texScaleY = b.texScaleY;
                this.texScaleZ = b.texScaleZ;
                textureRepeatSetting = (texScaleX == protoBrick.texScaleX && texScaleY == protoBrick.texScaleY && texScaleZ == protoBrick.texScaleZ) ? INHERIT : OVERRIDE;

                this.textures = b.textures;
                this.selectedTextures = b.selectedTextures;
                // Array equals is reference identity, so the brick must hold the prototype's own
                // array instance. b.textures is dereferenced, so the first brick needs a non-null
                // textures array. The == test first lets two null selectedTextures count as equal
                // without calling equals.
                textureSetting = ((b.textures.equals(protoBrick.textures) && (b.selectedTextures == protoBrick.selectedTextures || b.selectedTextures.equals(protoBrick.selectedTextures)))) ? INHERIT : OVERRIDE;
                
                this.itemOverride = b.itemOverride;
                this.itemProbabilityOverride = b.itemProbabilityOverride;
                itemSetting = (itemOverride == protoBrick.itemOverride && itemProbabilityOverride == protoBrick.itemProbabilityOverride) ? INHERIT : OVERRIDE;
                
                keyProbabilityOverride = b.keyProbabilityOverride;
                keySetting = (keyProbabilityOverride == protoBrick.keyProbabilityOverride ? INHERIT : OVERRIDE);

                this.specialOverride = b.specialOverride;
                this.specialProbabilityOverride = b.specialProbabilityOverride;
                specialSetting = (specialOverride == protoBrick.specialOverride && specialProbabilityOverride == protoBrick.specialProbabilityOverride) ? INHERIT : OVERRIDE;
                
                this.initiallyHidden = b.initiallyHidden;
                this.switchID = b.switchID;
                this.switchableID = b.switchingID;
                switchSetting = (initiallyHidden == protoBrick.initiallyHidden && switchID == protoBrick.switchID && switchableID == protoBrick.switchingID) ? INHERIT : OVERRIDE;
                
                first = false;
            } else {
                // Styles are compared with !=, i.e. by reference. Two style strings count as equal
                // only when they are the same String object.
                if (style != b.style)
                    this.styleSetting = MULTIPLE_VALUES;
                if (this.alpha != b.a || this.red != b.r || this.green != b.g || this.blue != b.b)
                    colorSetting = MULTIPLE_VALUES;
                if (this.hp != b.initialHP || this.maxHP != b.maxHP)
                    hpSetting = MULTIPLE_VALUES;
                if (type != b.type)
                    typeSetting = MULTIPLE_VALUES;
                // Unlike the other fields, type is overwritten by every brick, so after the loop
                // it holds the last brick's type.
                this.type = b.type;
                // Builds the minimum corner of the selection rather than keeping the first brick's
                // position.
                this.x = Math.min(this.x, b.x);
                this.y = Math.min(this.y, b.y);
                this.z = Math.min(this.z, b.z);
                if (this.width != b.width || this.height != b.height || this.depth != b.depth)
                    sizeSetting = MULTIPLE_VALUES;
                if (this.texScaleX != b.texScaleX || this.texScaleY != b.texScaleY || this.texScaleZ != b.texScaleZ)
                    textureRepeatSetting = MULTIPLE_VALUES;
                // Compared by reference. Bricks that share one array instance, as they do after
                // setTexture or an inherited style, count as equal.
                if (this.textures != b.textures || this.selectedTextures != b.selectedTextures)
                    textureSetting = MULTIPLE_VALUES;
                if (this.itemOverride != b.itemOverride || this.itemProbabilityOverride != b.itemProbabilityOverride)
                    itemSetting = MULTIPLE_VALUES;
                if (this.keyProbabilityOverride != b.keyProbabilityOverride)
                    keySetting = MULTIPLE_VALUES;
                if (this.specialOverride != b.specialOverride || this.specialProbabilityOverride != b.specialProbabilityOverride)
                    specialSetting = MULTIPLE_VALUES;
                if (this.initiallyHidden != b.initiallyHidden || this.switchID != b.switchID || this.switchableID != b.switchingID)
                    switchSetting = MULTIPLE_VALUES;
            }
        }
    }
    
    /**
     * Moves every selected brick to the theme style that follows the first brick's style, wrapping
     * around at the end. A null or unknown current style becomes the theme's first style.
     */
    private void changeStyle() {

        // Needs a non-empty selection; on an empty one nextElement throws NoSuchElementException.
        BrickInfo firstBrick = (BrickInfo)Collections.enumeration(bricks).nextElement();
        String currentStyle = firstBrick.style;
        
        // Go to the next style
        Enumeration e = level.getTheme().getBrickStyles();
        if (currentStyle == null)
            currentStyle = (String) e.nextElement();
        else {
            boolean found = false;
            // The loop does not stop at the match; the name after the match is taken as the
            // result. With styles A, B and C, a current style of B matches and C is taken, so the
            // result is C. For C the enumeration is exhausted, so getBrickStyles is restarted and
            // A is taken.
            while (e.hasMoreElements()) {
                String newStyle = (String) e.nextElement();
                if (currentStyle.equals(newStyle)) {
                    found = true;
                    if (e.hasMoreElements())
                        currentStyle = (String) e.nextElement();
                    else
                        currentStyle = (String) level.getTheme().getBrickStyles().nextElement(); // wrap around
                }
            }
            // A style that is not in the theme falls back to the theme's first style.
            if (!found) {
                e = level.getTheme().getBrickStyles();
                currentStyle = (String) e.nextElement();
            }
        }
        
        // All bricks get the same style, but setBrickStyle compares each brick with its own old
        // prototype. Custom values survive even when the selection mixed styles.
        for (Enumeration benum = Collections.enumeration(bricks); benum.hasMoreElements(); ) {
            BrickInfo b = (BrickInfo)benum.nextElement();
            setBrickStyle(b, currentStyle);
        }

        // The display is refreshed as well, because a style change can alter size and textures.
        gatherInfo();
        resetUI();
        resetBrickDisplay();
    }
    
    /**
     * Runs the processor on each selected brick in the set's enumeration order. The bricks are
     * edited in place.
     */
    private void forEveryBrick(BrickProcessor b) {
        for (Enumeration benum = Collections.enumeration(bricks); benum.hasMoreElements(); ) {
            BrickInfo brick = (BrickInfo)benum.nextElement();
            b.process(brick);
        }
    }
    
    private void setBrickStyle(BrickInfo b, String newStyle) {
        // oldProto must be looked up before b.style is overwritten, or both lookups would return
        // the new style's prototype.
        BrickInfo oldProto = level.getTheme().getPrototypeBrick(b.style);
        BrickInfo newProto = level.getTheme().getPrototypeBrick(newStyle);
        b.style = newStyle;
        
        /* A value equal to the old style's prototype is treated as inherited
         * and takes the new style's value; a custom value is kept.
         * The size only changes if the brick still fits at the new size.
         */
        
        if (b.initiallyHidden == oldProto.initiallyHidden)
            b.initiallyHidden = newProto.initiallyHidden;
        if (b.a == oldProto.a)
            b.a = newProto.a;
        if (b.b == oldProto.b)
            b.b = newProto.b;
        if (b.g == oldProto.g)
            b.g = newProto.g;
        if (b.initialHP == oldProto.initialHP)
            b.initialHP = newProto.initialHP;
        if (b.itemOverride == oldProto.itemOverride)
            b.itemOverride = newProto.itemOverride;
        if (b.itemProbabilityOverride == oldProto.itemProbabilityOverride)
            b.itemProbabilityOverride = newProto.itemProbabilityOverride;
        if (b.keyProbabilityOverride == oldProto.keyProbabilityOverride)
            b.keyProbabilityOverride = newProto.keyProbabilityOverride;
        if (b.maxHP == oldProto.maxHP)
            b.maxHP = newProto.maxHP;
        if (b.r == oldProto.r)
            b.r = newProto.r;
        // The HP array moves together with its texture array, so the brick keeps both from the
        // same prototype.
        if (b.selectedTextures == oldProto.selectedTextures) {
            b.selectedTextures = newProto.selectedTextures;
            b.selectedTextureHPs = newProto.selectedTextureHPs;
        }
        if (b.specialOverride == oldProto.specialOverride)
            b.specialOverride = newProto.specialOverride;
        if (b.specialProbabilityOverride == oldProto.specialProbabilityOverride)
            b.specialProbabilityOverride = newProto.specialProbabilityOverride;
        if (b.switchID == oldProto.switchID)
            b.switchID = newProto.switchID;
        if (b.switchingID == oldProto.switchingID)
            b.switchingID = newProto.switchingID;
        if (b.textures == oldProto.textures) {
            b.textures = newProto.textures;
            b.textureHPs = newProto.textureHPs;
        }
        if (b.type == oldProto.type)
            b.type = newProto.type;
        if (b.width == oldProto.width && b.depth == oldProto.depth && b.height == oldProto.height) {
            // If the oldProto's dimensions are the same as the new style's,
            // then don't do anything. Otherwise, let's see whether we can switch
            if (oldProto.width != newProto.width || oldProto.height != newProto.height || oldProto.depth != newProto.depth) {
                // If the level refuses the new size, the brick quietly keeps its old size while
                // every other property still switches. setDimensionsFromString instead reports a
                // refused resize.
                if (level.canResizeBrick(b, newProto.width, newProto.height, newProto.depth))
                    level.resizeBrick(b, newProto.width, newProto.height, newProto.depth);
            }
        }
        // Position follows the same rule: a coordinate equal to the old prototype's is replaced by
        // the new prototype's.
        if (b.x == oldProto.x)
            b.x = newProto.x;
        if (b.y == oldProto.y)
            b.y = newProto.y;
        if (b.z == oldProto.z)
            b.z = newProto.z;
        
    }
    
    /**
     * Asks for red, green, blue and alpha in turn, each prefilled with the cached value.
     * Cancelling any prompt (null) abandons the change. A non-numeric entry at any step skips
     * setColor and shows the error prompt. Values are used as typed, with no range check.
     */
    private void changeColor() {
        try {
            String input = InputView.input("Red: ", String.valueOf(this.red));
            if (input != null) {
                final float r = Float.parseFloat(input);
                
                input = InputView.input("Green: ", String.valueOf(this.green));
                if (input != null) {
                    final float g = Float.parseFloat(input);
                    
                    input = InputView.input("Blue: ", String.valueOf(this.blue));
                    if (input != null) {
                        final float b = Float.parseFloat(input);
                        
                        input = InputView.input("Alpha: ", String.valueOf(this.alpha));
                        if (input != null) {
                            final float a = Float.parseFloat(input);
                            
                            setColor(r, g, b, a);
                        }
                    }
                }
            }
        }
        catch (NumberFormatException nfe) {
            PromptView.prompt("Illegal (non-numeric) input", 0);
        }
    }

    /**
     * Writes the same color to every brick, then refreshes the summary. The room preview is not
     * reset here.
     */
    private void setColor(final float r, final float g, final float b, final float a) {
        forEveryBrick(new BrickProcessor() {
            public void process(BrickInfo brick) {
                brick.r = r;
                brick.g = g;
                brick.b = b;
                brick.a = a;
            }
        });
    
        gatherInfo();
        resetUI();
    }

    /**
     * Asks for max HP first, then current HP; cancelling either prompt leaves the bricks
     * unchanged. The two numbers are not checked against each other, so current HP may exceed max
     * HP.
     */
    private void changeHP() {
        try {
            String input = InputView.input("Max HP:", String.valueOf(this.maxHP));
            if (input != null) {
                final int maxHP = Integer.parseInt(input);

                input = InputView.input("Current HP", String.valueOf(this.hp));
                if (input != null) {
                    final int currentHP = Integer.parseInt(input);
                    
                    setHP(currentHP, maxHP);
                }
            }
        }
        catch (NumberFormatException nfe) {
            PromptView.prompt("Illegal (non-numeric) input", 0);
        }
    }
    
    private void setHP(final int currentHP, final int maxHP) {
        forEveryBrick(new BrickProcessor() {
            public void process(BrickInfo brick) {
                brick.initialHP = currentHP;
                brick.maxHP = maxHP;
            }
        });
    
        gatherInfo();
        resetUI();
        
    }

    /**
     * Rebuilds the whole mask from the five toggles and writes it to every brick. Under
     * MULTIPLE_VALUES, one click therefore sets all five bits on every brick to what the buttons
     * show. For example, Indestructible plus Treasure gives 1 | 16 = 17.
     */
    private void typeChanged() {
        final int type = (indestructibleButton.isSelected() ? 1 : 0) |
                            (explodingButton.isSelected() ? 2 : 0) |
                            (switchButton.isSelected() ? 4 : 0) |
                            (switchingButton.isSelected() ? 8 : 0) |
                            (treasureButton.isSelected() ? 16 : 0);
        forEveryBrick(new BrickProcessor() {
            public void process(BrickInfo b) {
                b.type = type;
            }
        });
        gatherInfo();
        resetUI();
    }

    /**
     * Applies the toggle's new state to every selected brick.
     */
    private void initiallyHiddenChanged() {
        final boolean value = initiallyHiddenButton.isSelected();
        forEveryBrick(new BrickProcessor() {
            public void process(BrickInfo b) {
                b.initiallyHidden = value;
            }
        });
        gatherInfo();
        resetUI();
    }
     
    /**
     * The prompt is prefilled with the cached size, for example "2x1x1". Cancelling leaves the
     * bricks unchanged.
     */
    private void changeSize() {
        String initialText = width + "x" + height + "x" + depth;
        String response = InputView.input("Dimensions (width x height x depth):", initialText);
        if (response != null)
            setDimensionsFromString(response);
    }

    /**
     * Splits the input on "x" and needs exactly three integers, each at least 1. The first bad
     * component shows a prompt and stops with no brick changed.
     */
    private void setDimensionsFromString(String input) {
        String components[] = StringUtil.componentsSeparatedByString(input, "x");
        if (components.length == 3) {
            final int dim[] = new int[3];
            String dimNames[] = new String[] {"width", "height", "depth"};
            for (int i = 0; i < 3; i++) {
                try {
                    dim[i] = Integer.parseInt(components[i]);
                    if (dim[i] < 1) {
                        PromptView.prompt(dimNames[i] + " was specified as " + dim[i] + " but must be at least 1", 0);
                        return;
                    }
                } catch (NumberFormatException numberFormatException) {
                    PromptView.prompt(dimNames[i] + " input: " + components[i], 0);
                    return;
                }
            }

            // A one-element array, because the anonymous processor can capture only final locals
            // yet must accumulate the result. Once the flag is false, && skips further
            // canResizeBrick calls.
            final boolean[] b = new boolean[] {true};
            
            forEveryBrick(new BrickProcessor() {
                public void process(BrickInfo brick) {
                    b[0] = b[0] && level.canResizeBrick(brick, dim[0], dim[1], dim[2]);
                }
            });
            
            // All or nothing: no brick is resized unless the level accepted the new size for every
            // brick.
            if (b[0])
                forEveryBrick(new BrickProcessor() {
                    public void process(BrickInfo brick) {
                        level.resizeBrick(brick, dim[0], dim[1], dim[2]);
                    }
                });
            else {
                PromptView.prompt("Couldn't resize the bricks, because they would either overlap with other bricks, with each other, or run off the edge of the level.", 0);
                return;
            }
            
            gatherInfo();
            resetUI();
            resetBrickDisplay();
        } else {
            PromptView.prompt("You must enter exactly 3 dimensions (separated by \"x\")", 0);
        }
    }

    /**
     * Same prompt flow as changeSize, but for the texture repeat counts.
     */
    private void changeTextureRepeat() {
        String initialText = texScaleX + "x" + texScaleY + "x" + texScaleZ;
        String response = InputView.input("Repeats (X x Y x Z):", initialText);
        if (response != null)
            setRepeatsFromString(response);
    }

    /**
     * Parses three "x"-separated integers like setDimensionsFromString. Only 0 is rejected, so
     * negative repeat counts are stored. No level check is needed, since geometry does not change.
     */
    private void setRepeatsFromString(String input) {
        String components[] = StringUtil.componentsSeparatedByString(input, "x");
        if (components.length == 3) {
            final int[] dim = new int[3];
            String dimNames[] = new String[] {"X", "Y", "Z"};
            for (int i = 0; i < 3; i++) {
                try {
                    dim[i] = Integer.parseInt(components[i]);
                    if (dim[i] == 0) {
                        PromptView.prompt(dimNames[i] + " was specified as " + dim[i] + " but must not be 0", 0);
                        return;
                    }
                } catch (NumberFormatException numberFormatException) {
                    PromptView.prompt(dimNames[i] + " input: " + components[i], 0);
                    return;
                }
            }
            
            forEveryBrick(new BrickProcessor() {
                public void process(BrickInfo brick) {
                    brick.texScaleX = dim[0];
                    brick.texScaleY = dim[1];
                    brick.texScaleZ = dim[2];
                }
            });
            
            gatherInfo();
            resetUI();
            resetBrickDisplay();
        } else {
            PromptView.prompt("You must enter exactly 3 sizes (separated by \"x\")", 0);
        }
    }
    
    /**
     * Asks the room preview to rebuild its display after geometry or texture changes.
     */
    private void resetBrickDisplay() {
        previewView.resetDisplay();
    }

    /**
     * Opens the texture picker on top of this menu with the cached texture arrays.
     */
    private void changeTexture() {
        parent.pushMenu(new TexturePickerMenu(parent, textures, selectedTextures), true);
    }
    
    /**
     * Every brick receives the same array instances, so gatherInfo's reference tests then treat
     * the textures as one shared value.
     */
    private void setTexture(final String[][] tex, final String[][] texSelected) {
        forEveryBrick(new BrickProcessor() {
            public void process(BrickInfo b) {
                b.textures = tex;
                b.selectedTextures = texSelected;
            }
        });
        gatherInfo();
        resetBrickDisplay();
        resetUI();
    }
    
    /**
     * Opens the mask editor for the switchID mask, starting from the cached first-brick value.
     */
    private void changeSwitches() {
        parent.pushMenu(new SwitchSettingMenuView(parent, switchID), true);
    }
    
    /**
     * Opens the mask editor for the switchingID ("switched by") mask.
     */
    private void changeSwitchedBy() {
        parent.pushMenu(new SwitchableSettingMenuView(parent, switchableID), true);
    }
    
    /**
     * Writes the brick field switchingID, which gatherInfo reads back into switchableID.
     */
    private void setSwitchableID(final int m) {
        forEveryBrick(new BrickProcessor() {
            public void process(BrickInfo b) {
                b.switchingID = m;
            }
        });
        gatherInfo();
        resetUI();
    }

    private void setSwitchID(final int m) {
        forEveryBrick(new BrickProcessor() {
            public void process(BrickInfo b) {
                b.switchID = m;
            }
        });
        gatherInfo();
        resetUI();
    }
    
    /**
     * Opens the item chooser, preselecting the cached item override.
     */
    private void changeItem() {
        parent.pushMenu(new ItemSelectionMenu(parent, itemOverride), true);
    }
    /**
     * Clamps the entered value to 0..1 but keeps exactly -1 as the "level drop rate" sentinel. For
     * example, -0.5 becomes 0, 3 becomes 1, and -1 stays -1. "NaN" fails both comparisons and is
     * stored as entered. Cancelling leaves the bricks unchanged.
     */
    private void changeItemFrequency() {
        String response = InputView.input("Item frequency (0.0-1.0, or -1 to remove override):", String.valueOf(itemProbabilityOverride));
        if (response != null) {
            try {
                float value = Float.parseFloat(response);
                if (value < 0 && value != -1)
                    value = 0;
                else if (value > 1)
                    value = 1;
                setItemFrequency(value);
            } catch (NumberFormatException numberFormatException) {
                PromptView.prompt("Invalid number", 0);
            }
        }
    }
    /**
     * Same clamping and sentinel rule as changeItemFrequency, applied to the key drop frequency.
     */
    private void changeKeyFrequency() {
        String response = InputView.input("Key frequency (0.0-1.0, or -1 to remove override):", String.valueOf(keyProbabilityOverride));
        if (response != null) {
            try {
                float value = Float.parseFloat(response);
                if (value < 0 && value != -1)
                    value = 0;
                else if (value > 1)
                    value = 1;
                setKeyFrequency(value);
            } catch (NumberFormatException numberFormatException) {
                PromptView.prompt("Invalid number", 0);
            }
        }
    }

    /**
     * Writes the item frequency to every brick, then refreshes the summary.
     */
    private void setItemFrequency(final float f) {
        forEveryBrick(new BrickProcessor() {
            public void process(BrickInfo b) {
                b.itemProbabilityOverride = f;
            }
        });
        gatherInfo();
        resetUI();
    }
    private void setKeyFrequency(final float f) {
        forEveryBrick(new BrickProcessor() {
            public void process(BrickInfo b) {
                b.keyProbabilityOverride = f;
            }
        });
        gatherInfo();
        resetUI();
    }
    
    private void changeSpecial() {
        parent.pushMenu(new SpecialSelectionMenu(parent, specialOverride), true);
    }

    /**
     * Same clamping and sentinel rule as changeItemFrequency, applied to the special drop
     * frequency.
     */
    private void changeSpecialFrequency() {
        String response = InputView.input("Special frequency (0.0-1.0, or -1 to remove override):", String.valueOf(specialProbabilityOverride));
        if (response != null) {
            try {
                float value = Float.parseFloat(response);
                if (value < 0 && value != -1)
                    value = 0;
                else if (value > 1)
                    value = 1;
                setSpecialFrequency(value);
            } catch (NumberFormatException numberFormatException) {
                PromptView.prompt("Invalid number", 0);
            }
        }
    }

    private void setSpecialFrequency(final float f) {
        forEveryBrick(new BrickProcessor() {
            public void process(BrickInfo b) {
                b.specialProbabilityOverride = f;
            }
        });
        gatherInfo();
        resetUI();
    }
    
    /**
     * A radio-style list in which button index i stores the value i-1, so index 0 means -1, no
     * override. getOptionCount is called from this constructor before any subclass constructor
     * body runs, so overrides must not depend on subclass fields.
     */
    private abstract class OverrideSelectionMenu extends PropertiesMenu {
        
        private Button buttons[];
        abstract protected int getOptionCount();
        
        protected String titleForButtonAtIndex(int i) {
            return i == 0 ? "No override" : "Unknown: " + i;
        }
        
        protected int valueForButtonAtIndex(int i) {
            return i - 1;
        }
        
        protected abstract void setSelectedValue(int i);

        public OverrideSelectionMenu(MenuView parent, int selectedValue) {
            super(parent);
            int count = getOptionCount();
            buttons = new Button[count];
            
            // Deselects every other button so only the clicked one stays selected. The clicked
            // button's tag, which holds the override value, is then passed to setSelectedValue.
            Button.Listener listener = new Button.Listener() {
                public void buttonClicked(Button b) {
                    for (int i = 0; i < buttons.length; i++) {
                        if (buttons[i] != b)
                            buttons[i].setSelected(false);
                        setSelectedValue(b.tag);
                    }
                }
            };
            
            for (int i = 0; i < count; i++) {
                makeButtonLabelGroup();
                buttons[i] = outButton;
                // The button whose value equals the current override starts selected. If no
                // button's value matches, none starts selected.
                buttons[i].tag = valueForButtonAtIndex(i);
                if (buttons[i].tag == selectedValue)
                    buttons[i].setSelected(true);
                buttons[i].addListener(listener);
                outLabel.setText(titleForButtonAtIndex(i));
            }
        }
    }
    
    /**
     * Twenty buttons give the values -1 through 18. Each title comes from Special with the same
     * value the button stores.
     */
    private class SpecialSelectionMenu extends OverrideSelectionMenu {
        
        public SpecialSelectionMenu(MenuView parent, int selectedValue) {
            super(parent, selectedValue);
        }

        protected int getOptionCount() {
            return 20;
        }

        protected String titleForButtonAtIndex(int i) {
            return i == 0 ? super.titleForButtonAtIndex(i) : Special.getSpecialName(i - 1);
        }

        protected void setSelectedValue(final int value) {
            forEveryBrick(new BrickProcessor() {
                public void process(BrickInfo b) {
                    b.specialOverride = value;
                }
            });
            gatherInfo();
            resetUI();
        }
    }

    /**
     * Four buttons give the values -1, 0, 1 and 2, titled "No override" and "Item 1" to "Item 3".
     * Picking "Item 1" stores 0, which resetUI shows as "Item0".
     */
    private class ItemSelectionMenu extends OverrideSelectionMenu {
        
        public ItemSelectionMenu(MenuView parent, int selectedValue) {
            super(parent, selectedValue);
        }

        protected int getOptionCount() {
            return 4;
        }

        protected String titleForButtonAtIndex(int i) {
            return i == 0 ? super.titleForButtonAtIndex(i) : "Item " + i;
        }
        
        protected void setSelectedValue(final int value) {
            forEveryBrick(new BrickProcessor() {
                public void process(BrickInfo b) {
                    b.itemOverride = value;
                }
            });
            gatherInfo();
            resetUI();
        }
    }
    
    /**
     * One toggle per bit of a 32-bit mask. A click flips that bit with XOR and passes the whole
     * mask to setMask, which writes it to every selected brick. For example, mask 5 with "Switch
     * 2" (tag 2) clicked becomes 7. Bit 31 gives 1<<31, a negative int, which the XOR handles like
     * any other bit.
     */
    private abstract class SwitchMenuView extends PropertiesMenu {
        
        /**
         * Working copy of the mask, seeded from the first brick. It is not re-read from the bricks
         * between clicks.
         */
        int mask;
        
        public SwitchMenuView(MenuView parent, int m) {
            super(parent);
            mask = m;
            
            Button.Listener listener = new Button.Listener() {
                public void buttonClicked(Button b) {
                    mask ^= b.tag;
                    setMask(mask);
                }
            };
            
            for (int i = 0; i < 32; i++) {
                makeButtonLabelGroup();
                outButton.tag = 1<<i;
                outButton.setSelected((m & (1<<i)) != 0);
                outButton.addListener(listener);
                outLabel.setText("Switch " + (i + 1));
            }
        }
        
        public abstract void setMask(int m);
    }
    
    /**
     * Routes mask changes to the bricks' switchID.
     */
    private class SwitchSettingMenuView extends SwitchMenuView {
        public SwitchSettingMenuView(MenuView parent, int mask) { super(parent, mask); }
        public void setMask(int m) { setSwitchID(m); }
    }
    
    /**
     * Routes mask changes to the bricks' switchingID.
     */
    private class SwitchableSettingMenuView extends SwitchMenuView {
        public SwitchableSettingMenuView(MenuView parent, int mask) { super(parent, mask); }
        public void setMask(int m) { setSwitchableID(m); }
    }
    
    /**
     * Shows a 64x64 preview of the normal texture beside one of the selected texture. Picking an
     * entry updates both previews and gives every brick a one-entry array for each. The
     * constructor starts at index 0, so the first entry is selected and previewed when the menu
     * opens.
     */
    private class TexturePickerMenu extends PropertiesMenu {
        private View preview;
        private View previewSelected;

        private Button buttons[];

        public TexturePickerMenu(MenuView parent, String[][] texture, String[][] selectedTexture) {
            super(parent);
                
                int index = 0;
                if (index == -1)
                    index = 0;
                
            preview = new View();
            
            preview.texture = (Texture2D)Image.getImage(TEXTURES[index]).getNativeObject();
            
            preview.setSize(64, 64);
            
            previewSelected = new View();
            previewSelected.texture = (Texture2D)Image.getImage(TEXTURES_SELECTED[index]).getNativeObject();
            // Placed 64 units to the right so the two previews sit side by side. sizeToFit then
            // makes the group cover both.
            previewSelected.setRect(64, 0, 64, 64);
            
            View group = new View();
            group.addChild(preview);
            group.addChild(previewSelected);
            group.sizeToFit();
            
            addMenuItem(group, null, true, true, 2);
                
            Button.Listener listener = new Button.Listener() {
                public void buttonClicked(Button b) {
                    preview.texture = (Texture2D)Image.getImage(TEXTURES[b.tag]).getNativeObject();
                    previewSelected.texture = (Texture2D)Image.getImage(TEXTURES_SELECTED[b.tag]).getNativeObject();
                    // Fresh arrays are built on each click and shared by all selected bricks.
                    // setTexture also refreshes the summary and the preview.
                    setTexture(new String[][]{{TEXTURES[b.tag]}}, new String[][] { {TEXTURES_SELECTED[b.tag]} });
                    for (int i = 0; i < TEXTURES.length; i++)
                        if (buttons[i] != b)
                            buttons[i].setSelected(false);
                }
            };
            buttons = new Button[TEXTURES.length];
            for (int i = 0; i < TEXTURES.length; i++) {
                makeButtonLabelGroup();
                outLabel.setText(TEXTURES[i]);
                outButton.tag = i;
                outButton.setBehavior(2);
                outButton.addListener(listener);
                buttons[i] = outButton;
            }
            buttons[index].setSelected(true);
        }
        
        /**
         * Returns the index whose normal and selected names both match, otherwise the first index
         * where either name matches, otherwise -1. The comparisons use ==, so they match only the
         * same String instances, such as the constants in these arrays.
         */
        private int getTextureIndex(String tex, String selectedTex) {
            for (int i = 0; i < TEXTURES.length; i++) {
                if (TEXTURES[i] == tex && TEXTURES_SELECTED[i] == selectedTex)
                    return i;
            }
            for (int i = 0; i < TEXTURES.length; i++) {
                if (TEXTURES[i] == tex || TEXTURES_SELECTED[i] == selectedTex)
                    return i;
            }
            return -1;
        }
        
    }
}
