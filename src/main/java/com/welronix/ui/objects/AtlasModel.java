package com.welronix.ui.objects;

/**
 * A model file's mesh (see Model) drawn from a sub-texture of its group's atlas, or untextured in
 * its colour when the group has no texture coordinates. The constructor adds it to the group.
 */
public class AtlasModel extends AtlasObject {
	public AtlasModel(String modelFileName, AtlasObjectGroup group, String textureName) {
		super(group, textureName, Model.getMesh(modelFileName));
	}
}
