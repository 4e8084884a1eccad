import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;

/** Component that can be blended within existing components */
public abstract class SubComponent implements ImageObserver
{
	private Color back,color;
	private Component owner;
	private int h,w,x,y;

	public SubComponent()
		{back=color=null; owner=null; h=w=x=y=0;}

	/** Access for defined object background */
	public Color getBackground()
		{return back;}

	/** Define object background */
	public void setBackground(Color back)
		{this.back=back;}

	/** Access for defined object foreground */
	public Color getForeground()
		{return color;}

	/** Define object foreground */
	public void setForeground(Color color)
		{this.color=color;}

	/** Obtain this object's parent */
	public Component getOwner()
		{return owner;}

	/** Define this object's parent */
	protected void setOwner(Component owner)
		{this.owner=owner;}

	/** Obtain this component's position */
	public Point getPosition()
		{return new Point(x,y);}

	/** Obtain this object's x position */
	public int getX()
		{return this.x;}

	/** Obtain this object's y position */
	public int getY()
		{return this.y;}

	/** Obtain the size of this object */
	public Dimension getSize()
		{return new Dimension(w,h);}

	/** Obtain the width of this object */
	public int getWidth()
		{return w;}

	/** Obtain the height of this object */
	public int getHeight()
		{return h;}

	/** Image loading observer */
	public boolean imageUpdate(Image img,int flags,int x,int y,int w,int h)
	{
		repaint();
		// Returns false once the image is complete or aborted, which stops further updates.
		return (flags&(ALLBITS|ABORT))==0;
	}

	/** Paint this object */
	public void paint(Graphics g)
	{
		// A null background means nothing is painted.
		if(back==null)
			return;
		g.setColor(back);
		// Fills from 0,0, not from x,y.
		g.fillRect(0,0,getWidth(),getHeight());
	}

	/** Update this object on the parent surface */
	public void repaint()
	{
		// Does nothing until an owner is set.
		if(owner!=null)
			owner.repaint(getX(),getY(),getWidth(),getHeight());
	}

	/** Set this component's position */
	protected void setPosition(Point p)
		{setPosition(p.x,p.y);}

	/** Set this component's position */
	protected void setPosition(int x,int y)
		{this.x=x; this.y=y;}

	/** Set this component's size */
	public void setSize(Dimension d)
		{setSize(d.width,d.height);}

	/** Set this component's size */
	public void setSize(int w,int h)
		{this.w=Math.max(0,w); this.h=Math.max(0,h);}
}
