/*
 * Shows a collapsible help section: a heading row with a disclosure button, and below it a content
 * view that the provider creates on the first click. Toggling the button adds or removes the
 * content, resizes the section and tells listeners the height delta. Height changes reported by
 * the content are also passed up, and resize re-pads the click area and widens the content.
 */
package com.welronix.brickbreaker_demobuynow.menu.help;

import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;

import java.util.Vector;

public class Section extends View implements Button.Listener, Resizable, Resizable.ResizeListener, DynamicResizable {
    private Vector resizeListeners = new Vector();
    
    private SectionContentProvider provider;
    private int sectionID;
    
    private Label heading;
    private Button disclosureButton;
    private View contentView;

    private int contentIndent;
    private int contentY;
    /**
     * The intended width is remembered because sizeToFit shrinks the view to its children; it is
     * reapplied after every sizeToFit.
     */
    private int width;
    
    public Section(int sectionID, SectionContentProvider provider, int width) {
        this.sectionID = sectionID;
        this.width = width;
        this.provider = provider;
        heading = new Label(provider.getHeading(this.sectionID));
        addChild(heading);
        
        disclosureButton = new Button("RulesMenu.disclosureButton", false);
        disclosureButton.addListener(this);
        disclosureButton.setBehavior(1);
        addChild(disclosureButton);
        
        setupNode();
        
        sizeToFit();
        setWidth(width);
    }
    
    private void setupNode() {
        LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("RulesMenu");
        
        ConcreteFont font = dict.getFont("headingFont");
        heading.setFont(font);
        heading.sizeToFit();
        int headingFontHeight = heading.getFont().getCapHeight();
        
        // The row height is the larger of the heading cap height and the button height; both are
        // centred vertically in that row.
        int height = Math.max(headingFontHeight, disclosureButton.getHeight());
        int buttonY = (height-disclosureButton.getHeight())/2;
        disclosureButton.setPosition(0, buttonY);
        // This must run after the button is positioned, because the padding is computed from the
        // button's y.
        padClickArea(width);
        int headingX = disclosureButton.getX()+disclosureButton.getWidth()+dict.getInt("buttonHeadingSpace");
        heading.setPosition(headingX, (height-headingFontHeight)/2);

        contentIndent = dict.getInt("contentIndent");
        // Content sits below the heading row, offset by the layout's spacing and indented by
        // contentIndent.
        contentY = dict.getInt("headingContentSpace") + height;
    }

    public void addResizeListener(ResizeListener listener) {
        resizeListeners.addElement(listener);
    }

    /**
     * The content is created once, narrower by contentIndent, and hooked up for resize events only
     * at that time; later clicks reuse the same view.
     */
    public void buttonClicked(Button button) {
        if (contentView == null) {
            contentView = provider.getContentView(sectionID, getWidth()-contentIndent);
            if (contentView instanceof Resizable) {
                ((Resizable)contentView).addResizeListener(this);
            }
        }
        // The button state, read after the click, decides whether the content is shown or hidden.
        if (disclosureButton.isSelected()) {
            addChild(contentView);
            contentView.setPosition(contentIndent, contentY);
        }
        else {
            contentView.removeFromParent();
        }
        // The reported change is the difference in fitted height, positive when expanding and
        // negative when collapsing.
        int oldHeight = getHeight();
        sizeToFit();
        setWidth(width);
        int newHeight = getHeight();
        int change = newHeight-oldHeight;
        int count = resizeListeners.size();
        for (int i = 0; i < count; i++) {
            ((ResizeListener)resizeListeners.elementAt(i)).resized(this, change);
        }
    }
    
    public void resized(View child, int heightChange) {
        // Changes are forwarded only while the reporting view is in this subtree, so a collapsed,
        // detached content view cannot change the height.
        if (child.isDescendentOf(this)) {
            setHeight(getHeight()+heightChange);
            int count = resizeListeners.size();
            for (int i = 0; i < count; i++) {
                ((ResizeListener)resizeListeners.elementAt(i)).resized(this, heightChange);
            }
        }
    }
    
    private void padClickArea(int sectionWidth) {
        int height = Math.max(heading.getFont().getCapHeight(), disclosureButton.getHeight());
        int buttonY = disclosureButton.getY();
        // Pads the button's hit area with buttonY, the row height minus buttonY and the button
        // height, 0, and the section width minus the button width, so the heading row is clickable
        // across its width.
        disclosureButton.setClickAreaPadding(buttonY, height-buttonY-disclosureButton.getHeight(), 0, sectionWidth-disclosureButton.getWidth());
    }

    /**
     * Resizing to a new width updates the click padding, the content width and the stored width.
     */
    public void resize(int desired) {
        padClickArea(desired);
        if (contentView != null) {
            if (contentView instanceof DynamicResizable) {
                ((DynamicResizable)contentView).resize(desired-contentIndent);
            }
            else {
                // getWidth() still returns the old width here, so the content widens by the
                // difference. Example: 300 to 360 adds 60.
                contentView.setWidth(contentView.getWidth()+(desired-getWidth()));
            }
            sizeToFit();
        }
        setWidth(desired);
        width = desired;
    }

    public static interface SectionContentProvider {
        public View getContentView(int sectionID, int width);
        public String getHeading(int sectionID);
    }
}
