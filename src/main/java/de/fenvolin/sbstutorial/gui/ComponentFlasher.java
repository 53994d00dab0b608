/*
 * Highlights one component by painting a translucent overlay onto its Graphics from a background
 * thread, alternating with repaints that erase it. setComponent swaps the target, repaints the old
 * one, and starts or stops the thread, while the loop rereads the shared component field on every
 * tick. Small components get a filled overlay and large ones a three-pixel frame.
 */
package de.fenvolin.sbstutorial.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class ComponentFlasher implements Runnable
{
	private Component	component;
	/**
	 * Toggled between 0 and 1 each tick; 0 paints the overlay and 1 erases it.
	 */
	private int			state	= 0;
	private boolean		running	= false;
	private Color		flashColor;
	private volatile Thread	runningThread;

	public ComponentFlasher()
	{
		flashColor = new Color(255, 0, 0, 80);
	}

	public void startFlasher()
	{
		if(!isRunning())
		{
			runningThread = new Thread(this, "TutorialFlasher");
			runningThread.start();
		}
	}

	@Override
	public void run()
	{
		running = true;
		// A thread that a newer one has replaced ends, so only one thread flashes at a time.
		while(running && runningThread == Thread.currentThread())
		{
			state = 1 - state;
			// Read once per tick so a concurrent setComponent cannot swap or clear the target
			// halfway through.
			Component copy = component;

			if(copy != null)
			{
				switch(state)
				{
					case 0: // on
						try
						{
							Graphics g = copy.getGraphics();
							// With no Graphics available the component is repainted and dropped,
							// so the loop keeps running but paints nothing.
							if(g == null)
							{
								copy.invalidate();
								copy.repaint(0, 0, copy.getWidth(), copy.getHeight());
								component = null;
								break;
							}
							g.setColor(flashColor);

							int x = 0;
							int y = 0;
							int cw = copy.getWidth();
							int ch = copy.getHeight();

							// For a JComponent only the visible rectangle is covered, so the
							// overlay stays within the part not scrolled away.
							if(copy instanceof JComponent)
							{
								JComponent jcomp = ((JComponent) copy);
								Rectangle vr = jcomp.getVisibleRect().getBounds();
								x = vr.x;
								y = vr.y;
								cw = vr.width;
								ch = vr.height;
							}

							if(copy.isShowing())
							{
								// Example: an 80x30 button is filled completely; a 400x300 panel
								// gets three nested one-pixel rectangles inset by 0, 1 and 2.
								if(cw < 100 || ch < 100)
								{
									g.fillRect(x, y, cw, ch);
								}
								else
								{
									g.drawRect(x, y, cw - 1, ch - 1);
									g.drawRect(x + 1, y + 1, cw - 3, ch - 3);
									g.drawRect(x + 2, y + 2, cw - 5, ch - 5);
								}
							}
							g.dispose();
						}
						catch(Exception e)
						{
							// we don't care for exceptions on flashing
						}
						break;
					case 1: // off
						copy.invalidate();
						copy.repaint(0, 0, copy.getWidth(), copy.getHeight());
						break;
					default:
						;
				}
			}

			try
			{
				// After painting it sleeps 150 ms and after erasing 400 ms, so the flash is short
				// and the pause long; an interrupt from stopFlasher ends the loop.
				Thread.sleep(150 + (250 * state));
			}
			catch(InterruptedException e)
			{
				break;
			}
		}

		// Repaints the last component once so no flash overlay is left behind after stopping; a
		// replaced thread leaves the component to the newer one.
		try
		{
			if(component != null && runningThread == Thread.currentThread())
			{
				component.invalidate();
				component.repaint(0, 0, component.getWidth(), component.getHeight());
				component = null;
			}
		}
		catch(Throwable e)
		{
		}
	}

	public boolean isRunning()
	{
		if(running && runningThread != null && runningThread.isAlive())
		{
			return true;
		}
		return false;
	}

	/**
	 * Clearing running and interrupting the sleep makes the loop exit on its next check.
	 */
	public void stopFlasher()
	{
		running = false;
		if(runningThread != null && runningThread.isAlive())
		{
			runningThread.interrupt();
		}
	}

	public void setComponent(Component component)
	{
		// A null target stops flashing, but the old target is still repainted below so no overlay
		// remains.
		if(component == null)
			stopFlasher();
		try
		{
			if(this.component != null)
			{
				this.component.invalidate();
				this.component.repaint(0, 0, this.component.getWidth(), this.component.getHeight());
			}
		}
		catch(Throwable e)
		{
		}
		this.component = component;
		if(component != null && !isRunning())
			startFlasher();
	}

	public void setColor(Color color)
	{
		this.flashColor = color;
	}
}
