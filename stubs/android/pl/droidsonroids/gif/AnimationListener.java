// Stand-in for android-gif-drawable's AnimationListener (its decoder is a native library the JVM can't load).
package pl.droidsonroids.gif;

public interface AnimationListener
{
	/** A loop of the animation has ended; loopNumber counts from 0. */
	void onAnimationCompleted( int loopNumber );
}
