/*
 * Contract for elements built from a customization Hashtable, either copied or initialised in
 * place, saved to and loaded from a property list, then set up in a GameRoom and a Room3D.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.object3d.Room3D;
import com.welronix.system.saving.propertylist.PLSavable;

import java.util.Hashtable;

public interface AmbientElement {

	public AmbientElement getCustomizedCopy(Hashtable customization);
	
	public void init(Hashtable customization);
    
    public PLSavable getObjectToSave();
    
    public void loadObject(GameRoom gameRoom, Object loadedObject);
    
    public void setupObject(GameRoom gameRoom);
    
    public void setupObject3D(Room3D room3D);
}
