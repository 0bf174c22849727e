/*
 * Vertical stack of toggle buttons, one per tool (add and edit), of which only the current tool is
 * marked selected. Clicking a button passes its tag, which equals its index, to setSelectedTool.
 * That method notifies every registered ToolBox.Listener and then marks as selected only the child
 * whose tag matches. setSize divides the box's height evenly among the buttons.
 */
package com.welronix.brickbreaker_demobuynow.editor.views;

import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Control;
import com.welronix.util.IterableVector;

import java.util.Vector;

public class ToolBox extends View
{
    public final static int ADD_TOOL = 0;
    public final static int MOVE_TOOL = 1;
    /**
     * The button array and the tags are sized from this count, so each tool constant must stay
     * below it.
     */
    private final static int TOOL_COUNT = 2;
    private int selectedTool;
    private Button[] tools = new Button[TOOL_COUNT];
    
    public ToolBox()
    {
        for (int i = 0; i < TOOL_COUNT; ++i)
        {
            tools[i] = new Button("", "leveleditor.ToolboxButton");
            tools[i].setBehavior(2);
            addChild(tools[i]);
            tools[i].addListener(listener);
            // The tag is the tool number that a click passes to setSelectedTool.
            tools[i].tag = i;
        }
        tools[ADD_TOOL].setTitle("add");
        tools[MOVE_TOOL].setTitle("edit");
        // selectedTool still holds its default of 0 here, so the add button starts out selected.
        tools[selectedTool].setSelected(true);
        setupNode();
        setSelectedTool(ADD_TOOL);
    }
    
    private void setupNode()
    {
        Layout.getDefaultLayout().getChildDictionary("leveleditor.ToolBox", true);
    }
    
    public void setSize(int width, int height)
    {
        super.setSize(width, height);
        // Each edge is rounded instead of each height, so the buttons meet and fill the box: a
        // height of 101 over two buttons gives 0 to 51 and 51 to 101.
        float heightPerButton = ((float) height) / tools.length;
        for (int i = 0; i < tools.length; ++i)
        {
            int startY = (int) (i * heightPerButton + 0.5f);
            int endY = (int) ((i + 1) * heightPerButton + 0.5f);
            tools[i].setRect(0, startY, width, endY - startY);
        }
    }
    
    public int getSelectedTool()
    {
        return selectedTool;
    }
    
    public void setSelectedTool(int toolNum)
    {
        if (toolNum != selectedTool)
        {
            selectedTool = toolNum;
            // Listeners are told before the buttons are restyled, and finishEnumeration closes the
            // enumerator afterwards.
            IterableVector.Enumerator elements = listeners.objectEnumerator();
            while (elements.hasMoreElements())
                ((Listener) elements.nextElement()).toolChanged(this);
            elements.finishEnumeration();
            Vector children = getChildrenNodes();
            int numChildren = children.size();
            for (int i = 0; i < numChildren; ++i)
            { 
                // Each child is cast to Control, so the box must hold only controls whose tags are
                // tool numbers.
                Control thisControl = (Control) children.elementAt(i);
                thisControl.setSelected(thisControl.tag == toolNum);
            }
        }
    }
    
    public interface Listener
    {
        public void toolChanged(ToolBox toolbox);
    }
    
    private IterableVector listeners = new IterableVector();
    
    public void addListener(Listener listener)
    {
        listeners.addElement(listener);
    }
    
    public void removeListener(Listener listener)
    {
        listeners.removeElement(listener);
    }
    
    /**
     * Field initialisers run before the constructor body, so the buttons receive a non-null
     * listener even though it is declared below.
     */
    private Button.Listener listener = new Button.Listener() {
        public void buttonClicked(Button button)
        {
            setSelectedTool(button.tag);
        }
    };
}
