package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;

/**
 * An object that PLStateSaver can encode and PLStateLoader can decode. The loader creates it
 * through its public no-arg constructor, then calls initWithStateLoader.
 */
public interface PLSavable {
	void saveState(PLStateSaver saver);

	void initWithStateLoader(PLStateLoader loader) throws StateSaverException;
}
