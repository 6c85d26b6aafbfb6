/*
 * Declares a click callback that receives one of four drawable positions: top, bottom, left or
 * right.
 */
package info.lantador.ebpocketfree;

public interface DrawableClickListener {

    enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT }
    public void onClick(DrawablePosition target);

}
