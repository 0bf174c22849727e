/*
 * Drives a native particle system as a 2D view. The constructor creates the native object and ties
 * its destruction to this view becoming unreachable. Producers are checked, kept in a Java list
 * and registered natively; update passes elapsed time to the native side; and doRender draws the
 * particles, binding the atlas texture around the draw when the system is textured. The first
 * producer added to an empty system fixes whether it is textured and which blend mode it uses, and
 * every later producer must match both. A textured system needs setAtlas before rendering, because
 * doRender and the size and rect helpers read the atlas.
 */
package com.welronix.ui.particles;

import com.welronix.ui.OpenGLState;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class ParticleSystem2D extends View implements ParticleSystem {
	private static native long createNativeObject();
	private native void update(long system, float elapsedTime);
	private native void render(long system);
	private static native void destroyNativeObject(long system);
	private native void removeProducer(long system, long producer);
	private static native void addProducer(long system, long producer);
	private static native void invalidateTextureAtlasCache(long system);
	
	/**
	 * Static, so the destroyer holds no hidden reference to a system instance; such a reference
	 * would keep the instance reachable and its phantom reference would never be enqueued.
	 */
	private static final NativeObjectDestroyer PARTICLE_SYSTEM_DESTROYER = new NativeObjectDestroyer() {
		public void destroy(long nativeObject) {
			destroyNativeObject(nativeObject);
		}
	};
	
	/**
	 * Handle of the native system, passed to every native call.
	 */
	private long system;
	private Vector<ParticleProducer> producers = new Vector<ParticleProducer>();
	private boolean textured;
	private TextureAtlas atlas;
	/**
	 * Starts at 0, so a first producer whose blend mode is 0 leaves the view's state changes
	 * untouched.
	 */
	private int blendMode = 0;
	
	public ParticleSystem2D() {
		system = createNativeObject();
		// The reference is not stored here; NativeObjectDestructionReference links it into its own
		// list, which keeps it alive until this view is collected.
		new NativeObjectDestructionReference(this, system, PARTICLE_SYSTEM_DESTROYER);
	}
	
	public void addProducer(ParticleProducer producer) {
		// Read before the producer is stored, because afterwards needsUpdates reports true
		// whatever the inherited flag says.
		boolean neededUpdates = needsUpdates();
		if (producer.is3D()) {
			throw new IllegalArgumentException("Attempting to add a 3D producer to a 2D system.");
		}
		// An empty list, including one emptied by removals, lets the next producer set the texture
		// and blend settings afresh.
		if (producers.size() == 0) {
			textured = (producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_SPRITE);
			int newBlendMode = producer.getBlendingMode();
			if (newBlendMode != blendMode) {
				blendMode = newBlendMode;
				// The old blend change is dropped first, so switching to any mode other than ADD
				// leaves no blend change on the view.
				removeStateChangeNamed(4);
				if (blendMode == ParticleProducer.BLENDING_MODE_ADD)
					addStateChange(new OpenGLState.BlendingModeChanger(GL10.GL_ONE, GL10.GL_ONE));
			}
		} else {
			if (blendMode != producer.getBlendingMode()) {
				throw new IllegalArgumentException("blend mode of added producer does not match blend mode of system. (producer=" + producer.getBlendingMode() + ", system=" + blendMode + ")");
			} else if (producer.getParticleType() == ParticleProducer.PARTICLE_TYPE_SPRITE != textured) {
				throw new IllegalArgumentException("particle type of added producer does not match particle type of system. (producer=" + producer.getParticleType() + ", system=" + (textured ? 1 : 0) + ")");
			}
		}
		// Reached only after every check has passed, so a rejected producer is neither stored nor
		// registered natively.
		producers.addElement(producer);
		producer.setSystem(this);
		addProducer(system, producer.getContext());
		if (!neededUpdates) {
			setNeedsUpdates(true);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.View#doRender(javax.microedition.khronos.opengles.GL10)
	 */
	public void doRender(GL10 gl) {
		// The bind and the unbind bracket the native draw, so the atlas texture is bound only
		// while this system renders.
		if (textured) atlas.getTexture().bind();
		render(system);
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
		// Origin is the minimum corner and extent is max minus min; texMin 0.25 and texMax 0.5 on
		// x give x 0.25 and width 0.25.
		return new Rect.Float(subtextureInfo.texMinX, subtextureInfo.texMinY, 
				subtextureInfo.texMaxX - subtextureInfo.texMinX,
				subtextureInfo.texMaxY - subtextureInfo.texMinY);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.View#needsUpdates()
	 */
	public boolean needsUpdates() {
		// Any producer keeps the view updating even when the inherited flag is off.
		return producers.size() > 0 || super.needsUpdates();
	}
	
	/**
	 * Removes the first entry whose native context matches; the break stops the loop right after
	 * the removal, so the shifted indices and the old count are never used.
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
			// Only tells the native system; the Java list loses the entry through producerRemoved.
			removeProducer(system, producer.getContext());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.particles.ParticleSystem#setAtlas(com.welronix.ui.TextureAtlas)
	 */
	public void setAtlas(TextureAtlas atlas) {
		// Identity comparison: passing the same atlas again keeps the native atlas cache, while
		// any other value, null included, invalidates it.
		if (this.atlas != atlas) {
			this.atlas = atlas;
			invalidateTextureAtlasCache(system);
		}
	}
	
	public void update(float elapsedTime) {
		update(system, elapsedTime);
	}
}
