/*
 * Drives a native particle system as a 3D object, with the same producer rules as the 2D view: 3D
 * producers only, and the first producer added to an empty system fixes texturing and blend mode
 * for all the others. Additive blending is held in a private OpenGLState. doRender pushes that
 * state onto the Director's state stack around the native draw and pops it afterwards, inside the
 * texture bind and unbind. The native object is destroyed through a phantom reference once this
 * object becomes unreachable. A textured system needs an atlas set before it renders or resolves
 * sprite sizes.
 */
package com.welronix.ui.particles;

import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.TextureAtlas;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class ParticleSystem3D extends Object3D implements ParticleSystem {
	private static native long createNativeObject();
	private native void update(long system, float elapsedTime);
	private native void render(long system);
	private static native void destroyNativeObject(long system);
	private native void removeProducer(long system, long producer);
	private static native void addProducer(long system, long producer);
	private static native void invalidateTextureAtlasCache(long system);
	
	/**
	 * Static, so no enclosing instance is captured; capturing one would keep the system reachable
	 * and block its native cleanup.
	 */
	private static final NativeObjectDestroyer PARTICLE_SYSTEM_DESTROYER = new NativeObjectDestroyer() {
		public void destroy(long nativeObject) {
			destroyNativeObject(nativeObject);
		}
	};
	
	private long system;
	private Vector<ParticleProducer> producers = new Vector<ParticleProducer>();
	private boolean textured;
	private TextureAtlas atlas;
	private int blendMode = 0;
	/**
	 * Non-null only while the blend mode is ADD; it then holds the GL_ONE, GL_ONE blending change
	 * that doRender pushes.
	 */
	private OpenGLState myState;
	
	public ParticleSystem3D() {
		system = createNativeObject();
		new NativeObjectDestructionReference(this, system, PARTICLE_SYSTEM_DESTROYER);
	}
	
	public void addProducer(ParticleProducer producer) {
		// Captured before the list grows, since needsUpdates turns true as soon as a producer is
		// stored.
		boolean neededUpdates = needsUpdates();
		if (!producer.is3D()) {
			throw new IllegalArgumentException("Attempting to add a 2D producer to a 3D system.");
		}
		// Also taken when every earlier producer has been removed, so settings can change between
		// uses.
		if (producers.size() == 0) {
			textured = (producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_SPRITE);
			int newBlendMode = producer.getBlendingMode();
			if (newBlendMode != blendMode) {
				blendMode = newBlendMode;
				// The old blend change is removed before the new mode decides whether a state is
				// still needed.
				if (myState != null) {
					myState.removeStateChangeNamed(4);
				}
				if (blendMode == ParticleProducer.BLENDING_MODE_ADD) {
					if (myState == null) {
						myState = new OpenGLState();
					}
					// The state object is reused when it already exists, and its previous blend
					// change was removed just above.
					myState.addStateChange(new OpenGLState.BlendingModeChanger(GL10.GL_ONE, GL10.GL_ONE));					
				} else {
					// Without additive blending there is nothing to push, so doRender skips the
					// state stack.
					myState = null;
				}
			}
		} else {
			if (blendMode != producer.getBlendingMode()) {
				throw new IllegalArgumentException("blend mode of added producer does not match blend mode of system. (producer=" + producer.getBlendingMode() + ", system=" + blendMode + ")");
			} else if (producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_SPRITE != textured) {
				throw new IllegalArgumentException("particle type of added producer does not match particle type of system. (producer=" + producer.getParticleType() + ", system=" + (textured ? 1 : 0) + ")");
			}
		}
		// Stored only after all checks, so a producer that throws leaves the system unchanged.
		producers.addElement(producer);
		producer.setSystem(this);
		addProducer(system, producer.getContext());
		if (!neededUpdates) {
			setNeedsUpdates(true);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.Object3D#doRender(javax.microedition.khronos.opengles.GL10)
	 */
	public void doRender(GL10 gl) {
		// Local copy so the push and the pop test the same state even if the field changes during
		// the native render.
		OpenGLState myState = this.myState;
		if (textured) atlas.getTexture().bind();
		if (myState != null) {
			// Pushed after the bind and popped before the unbind, so the texture binding encloses
			// the state change.
			Director.getStateStack().push(gl, myState);
		}
		render(system);
		if (myState != null) {
			Director.getStateStack().popState(gl);
		}
		if (textured) atlas.getTexture().unbind();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.particles.ParticleSystem#getAtlas()
	 */
	public TextureAtlas getAtlas() {
		return atlas;
	}
	
	protected Size.Int getImageSize(String imageName) {
		TextureAtlas.SubtextureInfo subtextureInfo = atlas.getInfoForSprite(imageName);
		return new Size.Int(subtextureInfo.width, subtextureInfo.height);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.particles.ParticleSystem#getProducers()
	 */
	public Vector<ParticleProducer> getProducers() {
		return producers;
	}
	
	protected Rect.Float getTextureRect(String imageName) {
		TextureAtlas.SubtextureInfo subtextureInfo = atlas.getInfoForSprite(imageName);
		// Converts the min/max texture coordinates into origin plus size; min 0.1 and max 0.3 on y
		// give y 0.1 and height 0.2.
		return new Rect.Float(subtextureInfo.texMinX, subtextureInfo.texMinY, 
				subtextureInfo.texMaxX - subtextureInfo.texMinX,
				subtextureInfo.texMaxY - subtextureInfo.texMinY);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.Object3D#needsUpdates()
	 */
	public boolean needsUpdates() {
		return producers.size() > 0 || super.needsUpdates();
	}
	
	/**
	 * Removes the first entry with a matching native context; breaking right after the removal
	 * avoids reading past the shortened list.
	 */
	protected void producerRemoved(long context) {
		int count = producers.size();
		for (int i = 0; i < count; i++) {
			if (producers.elementAt(i).getContext() == context) {
				producers.remove(i);
				break;
			}
		}
	}
	
	public void removeProducer(ParticleProducer producer) {
		if (producer != null) {
			// A null producer is ignored, and only the native side is told here.
			removeProducer(system, producer.getContext());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.particles.ParticleSystem#setAtlas(com.welronix.ui.TextureAtlas)
	 */
	public void setAtlas(TextureAtlas atlas) {
		if (this.atlas != atlas) {
			this.atlas = atlas;
			// Runs only when a different atlas object is set, including null.
			invalidateTextureAtlasCache(system);
		}
	}
	
	public void update(float elapsedTime) {
		update(system, elapsedTime);
	}
}
