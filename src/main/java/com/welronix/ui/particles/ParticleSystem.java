package com.welronix.ui.particles;

import com.welronix.ui.TextureAtlas;

import java.util.Vector;

/**
 * A node that draws the particles of its ParticleProducers: ParticleSystem2D in a 2D view tree,
 * ParticleSystem3D in a 3D one. Textured particles take their images from the system's atlas.
 */
public interface ParticleSystem {
	public TextureAtlas getAtlas();

	public void setAtlas(TextureAtlas atlas);

	public Vector<ParticleProducer> getProducers();
}
