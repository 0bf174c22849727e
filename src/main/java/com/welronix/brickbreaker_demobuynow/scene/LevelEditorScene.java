/*
 * Hosts the level editor: a room preview fills most of the scene, a 32-pixel toolbox runs down the
 * right edge, a 32-pixel settings bar runs along the bottom, and a hidden translucent menu overlay
 * sits above them. The toolbox and depth-slider listeners forward changes into the preview, and
 * setupNode runs again on every layout so the panes follow the scene size. setLevel swaps in a new
 * room and preview. The menu key toggles the overlay, and Escape backs out of submenus or asks
 * whether to leave the editor.
 */
package com.welronix.brickbreaker_demobuynow.scene;

import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.editor.UndoManager;
import com.welronix.brickbreaker_demobuynow.editor.menu.BrickPropertiesMenu;
import com.welronix.brickbreaker_demobuynow.editor.menu.LevelProperties;
import com.welronix.brickbreaker_demobuynow.editor.menu.LoadZoneSelectMenu;
import com.welronix.brickbreaker_demobuynow.editor.views.RoomPreviewView;
import com.welronix.brickbreaker_demobuynow.editor.views.SettingsBar;
import com.welronix.brickbreaker_demobuynow.editor.views.ToolBox;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.Room;
import com.welronix.brickbreaker_demobuynow.views.PromptView;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Gauge;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.RGBAColor;

import javax.microedition.khronos.opengles.GL10;

public class LevelEditorScene extends Scene
{
	private MenuView menuView;
	private ToolBox toolbox;
	private UndoManager undoManager;
	private Level level;
	private Room room;
	private RoomPreviewView roomPreview;
	private SettingsBar settingsBar;
	
	public LevelEditorScene()
	{
		menuView = new MenuView();
		menuView.setBackgroundColor(new RGBAColor(0, 0, 0, 0.5f));
		menuView.visible = false;
		
		addDelegate(CheatCodes.SHARED_INSTANCE);
		
		toolbox = new ToolBox();
		undoManager = new UndoManager();
		addChild(toolbox);
		
		level = new Level();
		room = new Room(level);
		roomPreview = new RoomPreviewView(this, room);
		addChild(roomPreview);
		
		settingsBar = new SettingsBar(this);
		addChild(settingsBar);
		
		setupNode();
		
		texture = null;
		// With no texture, only the depth buffer is cleared before drawing.
		clearBits = GL10.GL_DEPTH_BUFFER_BIT;

		settingsBar.depthSlider.addListener(new Gauge.Listener()
		{
			public void gaugeChanged(Gauge gauge)
			{
				roomPreview.setCursor((int)gauge.getValue());
			}
		});
		
		settingsBar.refresh();
		
		toolbox.addListener(new ToolBox.Listener()
		{
			public void toolChanged(ToolBox toolBox)
			{
				roomPreview.setActiveTool(toolBox.getSelectedTool());
			}
		});
		
		// The overlay is added last, so it draws above the toolbox, preview and settings bar.
		addChild(menuView);
	}
	
	public void setLevel(Level level)
	{
		this.level = level;
		room = new Room(level);
		
		roomPreview.removeFromParent();
		roomPreview = new RoomPreviewView(this, room);
		addChild(roomPreview);
		
		// The new preview was added last, so the settings bar and then the menu overlay are raised
		// above it, which keeps the overlay topmost.
		bringChildToFront(settingsBar);
		bringChildToFront(menuView);
		
		setupNode();
		settingsBar.refresh();
	}
	
	private void setupNode()
	{
		// Anchoring the toolbox at its right edge lets x = getWidth() pin it to the scene's right
		// side.
		toolbox.setAnchorPoint(1, 0);
		toolbox.setPosition(getWidth(), 0);
		toolbox.setSize(32, getHeight());
		
		settingsBar.setSize(getWidth() - 32, 32);
		settingsBar.setPosition(0, getHeight() - 32);
		
		// The preview takes the space the toolbox and settings bar leave; e.g. a 480x320 scene
		// gives it 448x288, and it is then zoomed to fit that rect.
		roomPreview.setRect(0, 0, getWidth() - toolbox.getWidth(), getHeight() - settingsBar.getHeight());
		
		roomPreview.zoomToFit();
	}
	
	@Override
	protected void layout()
	{
		super.layout();
		setupNode();
	}
	
	public void pause()
	{
	}
	
	public void resume()
	{
	}
	
	public RoomPreviewView getRoomPreview()
	{
		return roomPreview;
	}
	
	public Level getLevel()
	{
		return level;
	}
	
	public UndoManager getUndoManager()
	{
		return(undoManager);
	}
	
	@Override
	public boolean menuPressed(KeyEvent message)
	{
		if(menuView.visible)
			menuView.visible = false;
		else
		{
			menuView.visible = true;
			// Opening the overlay clears the menu stack and pushes a freshly built main menu, so
			// its brick-editing entry reflects the current selection.
			menuView.setMenuStack((Menu)null, false);
			menuView.pushMenu(new EditorMainMenu(menuView), false);
		}
		return(true);
	}
	
	public boolean escapePressed(KeyEvent message)
	{
		boolean retval = true;
		if(menuView.visible)
		{
			// Inside a submenu, Escape goes back one level; at the main menu it closes the overlay
			// through menuPressed.
			if(menuView.getMenuStack().size() > 1)
			{
				menuView.popMenu(true);
			}
			else
			{
				retval = menuPressed(message);
			}
		}
		else
		{
			// Only choice 0 leaves the editor, popping the scene with a shatter transition centred
			// at (240, 160).
			int choice = PromptView.prompt("Exit the level editor?", 1);
			if(choice == 0)
			{
				Director.popScene(new ShatterTransition(1, 240, 160));
			}
		}
		return(retval);
	}
	
	/**
	 * The main editor menu is built anew each time the overlay opens, and its listeners act on the
	 * enclosing scene's preview, settings bar and level.
	 */
	private class EditorMainMenu extends Menu
	{
		public EditorMainMenu(MenuView view)
		{
			super(view);
			
			addLabel("View");
			View viewOptions = new View();
			int buttonHeight = 32;
			viewOptions.setSize(Director.screenSize.width - 40, buttonHeight);
			// The row is 40 pixels narrower than the screen and split into three integer-width
			// buttons; e.g. a 480-wide screen gives 440 / 3 = 146.
			int buttonWidth = viewOptions.getWidth() / 3;
			
			Button.Listener viewChangedListener = new Button.Listener()
			{
				public void buttonClicked(Button button)
				{
					// The button's tag, 0 to 2 from the loop, picks the Front, Side or Top view,
					// and the settings bar is refreshed to match.
					roomPreview.setViewMode(button.tag);
					settingsBar.refresh();
				}
			};
			for(int i = 0; i < 3; i++)
			{
				Button b = new Button(getViewName(i), "leveleditor.ToolboxButton");
				b.setBehavior(2);
				
				b.setRect(i * buttonWidth, 0, buttonWidth, buttonHeight);
				viewOptions.addChild(b);
				b.tag = i;
				b.addListener(viewChangedListener);
			}
			addMenuItem(viewOptions);
			
			addButton("Select All").addListener(new Button.Listener()
			{
				public void buttonClicked(Button button)
				{
					roomPreview.setActiveTool(1);
					roomPreview.selectAll();
					menuView.visible = false;
				}
			});
			
			addButton("Clear").addListener(new Button.Listener()
			{
				public void buttonClicked(Button button)
				{
					roomPreview.clear();
					menuView.visible = false;
				}
			});
			
			addButton("Level Properties").addListener(new Button.Listener()
			{
				public void buttonClicked(Button button)
				{
					parent.pushMenu(new LevelProperties(parent, level), true);
				}
			});
			
			// The selection is read once, so the presence and wording of the Edit Brick entry
			// match the selection when the menu was built.
			int selectedCount = roomPreview.getSelection().size();
			if(selectedCount > 0)
			{
				addButton(selectedCount == 1 ? "Edit Brick" : "Edit Bricks").addListener(new Button.Listener()
				{
					public void buttonClicked(Button button)
					{
						parent.pushMenu(new BrickPropertiesMenu(parent, level, roomPreview), true);
					}
				});
			}
			
			addButton("Dump XML").addListener(new Button.Listener()
			{
				public void buttonClicked(Button button)
				{
					level.dumpXML();
				}
			});
			
			addButton("Load...").addListener(new Button.Listener()
			{
				public void buttonClicked(Button button)
				{
					parent.pushMenu(new LoadZoneSelectMenu(parent, LevelEditorScene.this), false);
				}
			});
		}
		
		/**
		 * Maps 0, 1 and 2 to the three view names; any other value yields "???".
		 */
		private String getViewName(int n)
		{
			String str;
			switch(n)
			{
			case 0:
				str = "Front";
				break;
			case 1:
				str = "Side";
				break;
			case 2:
				str = "Top";
				break;
			default:
				str = "???";
				break;
			}
			return(str);
		}
	}
}
