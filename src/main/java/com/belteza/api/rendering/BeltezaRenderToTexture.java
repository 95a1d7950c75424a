/*
 * Renders into an offscreen framebuffer and copies the result onward through three targets, each
 * with colour and depth textures, or depth only once setShadowBuffer has been called: a render
 * target that is multisampled when the GPU allows it, a single-sample resolve target and a
 * single-sample window target. initialiseRender builds the targets and rebuilds all three whenever
 * the size or the rendering component changes. Drawing happens between bindRenderTexture and
 * unBindRenderTexture, which share previousFbo to restore the caller's binding. resolveTexture
 * blits the render target into the window target, and when stereo is on it goes through the
 * resolve target into one half of the window target. renderTexture then scales the window target
 * into any other framebuffer, while captureImageFrame copies the pixels bound for reading into the
 * static captureImage and captureDepth, and grabFrame forces redraws until that copy has happened.
 */
package com.belteza.api.rendering;

import com.jogamp.opengl.GL2;
import com.belteza.api.ui.InfoPanel;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.StereoHelper;

import java.awt.Canvas;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BeltezaRenderToTexture 
{
	/**
	 * Shared by every instance; reallocated by captureImageFrame when it is null or glBB no longer
	 * fits the frame, and copied rather than handed out by grabFrame.
	 */
	public static BufferedImage captureImage;
	/**
	 * Holds each pixel's depth as a 24-bit value spread over R, G and B, written in the same
	 * capture as captureImage.
	 */
	public static BufferedImage captureDepth;
	
	private Canvas canvas;
	
	/**
	 * Multisampled when MSAA is 2 or more; this is the framebuffer bindRenderTexture binds for
	 * drawing.
	 */
	public int rtt_fbo;
	public int rtt_texture;
	public int rtt_depth;
	
	/**
	 * Used only in stereo mode, as a full-frame single-sample copy that is then blitted into one
	 * half of the window target.
	 */
	public int rtt_fbo_resolve;
	public int rtt_texture_resolve;
	public int rtt_depth_resolve;
	
	/**
	 * Single-sample target that resolveTexture fills and renderTexture reads;
	 * BeltezaShadowRenderer samples its textures.
	 */
	public int rtt_fbo_win;
	public int rtt_texture_win;
	public int rtt_depth_win;
	
	/**
	 * Starts at -1 so the first initialiseRender never matches and always configures the targets.
	 */
	private int width	= -1;
	private int height	= -1;
	
	/**
	 * Saved by configureRenderTextures and bindRenderTexture, restored by unBindRenderTexture and,
	 * for the draw binding only, by resolveTexture; a second bindRenderTexture before unbinding
	 * overwrites it.
	 */
	int[] previousFbo = {0};
	
	/**
	 * Opaque white for the clamp-to-border wrap mode, so lookups outside a depth texture read 1.0.
	 */
	private final float[] borderColor			= {1f,1f,1f,1f};

	private static final int SEARCH_WIDTH		= 50;
	/**
	 * 50 * 50 * 4 = 10000 bytes, four bytes for each cell of a 50 by 50 block.
	 */
	private static final int DEPTH_BUFFER_SIZE	= SEARCH_WIDTH*SEARCH_WIDTH*4;
	
	public final ByteBuffer colourBuffer;
	public final ByteBuffer depthBuffer;
	
	/**
	 * Static staging buffers shared by every instance; they start at fixed sizes and
	 * captureImageFrame reallocates both to width*height pixels.
	 */
	private static ByteBuffer glBB = ByteBuffer.allocate(4*1024*768);
	private static FloatBuffer glFB	= FloatBuffer.allocate(1024*1024);
	
    private boolean texturesConfigured	= false;
    private boolean shadowBuffer		= false;
	
	public BeltezaRenderToTexture()
	{
		// Four bytes, room for one RGBA pixel.
		colourBuffer	= ByteBuffer.allocateDirect( 4 ).order( ByteOrder.nativeOrder() );
		depthBuffer		= ByteBuffer.allocateDirect( DEPTH_BUFFER_SIZE ).order( ByteOrder.nativeOrder() );
	}
	
	public void setShadowBuffer()
	{
		this.shadowBuffer = true;
	}
	
	/**
	 * With rgb true it redraws once with CACHE_OBJ caching switched on, then sets
	 * RenderSettings.captureImage and redraws until captureImageFrame clears it; copyData(null)
	 * builds a new raster, so later captures leave the returned image unchanged. With rgb false
	 * nothing is redrawn and the depth image from the last capture is copied, so a capture must
	 * already have run or captureDepth is null.
	 */
	public BufferedImage grabFrame( boolean rgb )
	{
		if (rgb)
		{
			InfoPanel.getInstance().setDataCaching( RenderSettings.CACHE_OBJ, true );
			LayoutHelper.forceRedrawNow();
			InfoPanel.getInstance().setDataCaching( RenderSettings.CACHE_OBJ, false );
			
			RenderSettings.captureImage = true;
			// Each redraw gives captureImageFrame a chance to run; it resets the flag to
			// InfoPanel's caching state, so while caching is on the loop keeps redrawing.
			while( RenderSettings.captureImage )
			{
				LayoutHelper.forceRedrawNow();
			}
			return new BufferedImage( captureImage.getColorModel(), captureImage.copyData(null), false, null);
		}
		return new BufferedImage( captureDepth.getColorModel(), captureDepth.copyData(null), false, null);
	}
	
	/**
	 * A zero width and height never match a non-zero size passed to initialiseRender, so the next
	 * call rebuilds every target.
	 */
	public void rebuild()
	{
		this.width	= 0;
		this.height	= 0;
	}
	
	public int getFBO()
	{
		return rtt_fbo;
	}
	
	public int[] getRenderRectangle()
	{
		return new int[]{this.width,this.height};
	}
	
	private int genFBO( GL2 gl )
    {
		int[] array = new int[1];
		gl.glGenFramebuffers( 1, array, 0 );
        return array[ 0 ];
    }
    
    private int genTexture( GL2 gl )
    {
        final int[] tmp = new int[1];
        gl.glGenTextures( 1, tmp, 0 );

        return tmp[ 0 ];
    }
    
	/**
	 * The size is recorded before rebuilding so configureRenderTextures sizes the textures to the
	 * new values. Example: 800x600 after 1024x768 rebuilds, and a second 800x600 call with the
	 * same component does nothing.
	 */
	public void initialiseRender( GL2 gl, int width, int height )
    {
		texturesConfigured = (width == this.width && height == this.height);
		
		if( canvas != RenderSettings.getRenderingComponent() )
		{
			texturesConfigured	= false;
    		canvas				= RenderSettings.getRenderingComponent();
		}
		
		this.width	= width;
		this.height	= height;
		
		
		if( !texturesConfigured )
    	{
    		configureRenderTextures(gl);
    	}
    }
	
	/**
	 * Maximum colour-texture sample count, queried on first use and shared by every instance; -1
	 * means not yet queried.
	 */
	private static int MSAA = -1;
    private void configureTexture( GL2 gl, int id, int pWidth, int pHeight, boolean rgb, boolean multisample )
    {
    	 if( MSAA == -1 )
         {
      	   	final int[] msaaValues = {-1};
      	   	gl.glGetIntegerv( GL2.GL_MAX_COLOR_TEXTURE_SAMPLES, msaaValues, 0 );
      	   	MSAA = msaaValues[0];
         }
    	 // Fewer than two samples means no multisampling, so textures and attachments fall back to
    	 // GL_TEXTURE_2D; otherwise the count is capped, e.g. a reported 8 becomes 4.
    	 if( MSAA < 2 )
    	 {
    		 multisample = false;
    	 }
    	 else
    	 {
    		 MSAA = Math.min(MSAA, 4);
    	 }
         
    	// With shadowBuffer set a colour request does nothing, so colour ids stay unconfigured.
    	if( rgb )
    	{	
    		if(!shadowBuffer)
        	{
	            // Texture
	            if( multisample )
	            {
	            	 gl.glBindTexture( GL2.GL_TEXTURE_2D_MULTISAMPLE, id );
	            }
	            else
	            {
	            	 gl.glBindTexture( GL2.GL_TEXTURE_2D, id );
	            }
	            
	            gl.glTexParameteri( GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR );
	            gl.glTexParameteri( GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR );
	            gl.glTexParameteri( GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_BORDER );
	            gl.glTexParameteri( GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_BORDER );
	            gl.glTexParameterfv( GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_BORDER_COLOR, borderColor, 0 );
	            if( multisample )
	            {
	            	gl.glTexImage2DMultisample( GL2.GL_TEXTURE_2D_MULTISAMPLE, MSAA, GL2.GL_RGBA, pWidth, pHeight, false );
	            	gl.glBindTexture( GL2.GL_TEXTURE_2D_MULTISAMPLE, 0 );
	            }
	            else
	            {
	            	// A null data pointer allocates pWidth by pHeight storage without uploading
	            	// any pixels.
	            	gl.glTexImage2D( GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, pWidth, pHeight, 0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, null );
	            	gl.glBindTexture( GL2.GL_TEXTURE_2D, 0 );
	            }
        	}
    	}
    	else
    	{
    		//Depth Texture
            if( multisample )
            {
            	 gl.glBindTexture( GL2.GL_TEXTURE_2D_MULTISAMPLE, id );
            }
            else
            {
            	 gl.glBindTexture( GL2.GL_TEXTURE_2D, id );
            }
            
            gl.glTexParameteri( GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST );
            gl.glTexParameteri( GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST );
            if(shadowBuffer)
            {
            	gl.glTexParameteri( GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR );
            	gl.glTexParameteri( GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR );
            }
            gl.glTexParameteri( GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_BORDER );
            gl.glTexParameteri( GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_BORDER );
            gl.glTexParameterfv( GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_BORDER_COLOR, borderColor, 0 );
            if( multisample )
            {
            	gl.glTexImage2DMultisample( GL2.GL_TEXTURE_2D_MULTISAMPLE, MSAA, GL2.GL_DEPTH_COMPONENT, pWidth, pHeight, false );
            	gl.glBindTexture( GL2.GL_TEXTURE_2D_MULTISAMPLE, 0 );
            }
            else
            {
            	// Depth is stored at 24 bits; as with colour, null only allocates storage.
            	gl.glTexImage2D( GL2.GL_TEXTURE_2D, 0, GL2.GL_DEPTH_COMPONENT24, pWidth, pHeight, 0, GL2.GL_DEPTH_COMPONENT, GL2.GL_FLOAT, null );
            	gl.glBindTexture( GL2.GL_TEXTURE_2D, 0 );
            }
    	}
    }
    
    /**
     * Saves the current binding and binds the default framebuffer, then deletes the old objects
     * and generates new names. For the render, resolve and window targets in turn it configures
     * the textures, attaches them and prints whether the framebuffer is complete, then restores
     * the saved binding.
     */
    private void configureRenderTextures( GL2 gl ) 
    {
    	gl.glGetIntegerv( GL2.GL_FRAMEBUFFER_BINDING, previousFbo, 0 );
    	
    	gl.glBindFramebuffer( GL2.GL_FRAMEBUFFER, 0 );
    	
    	// On the first call every id is still 0, and glDelete* silently ignores zero names.
    	gl.glDeleteFramebuffers( 3, new int[]{rtt_fbo,rtt_fbo_resolve,rtt_fbo_win}, 0 );
    	if(!shadowBuffer)
    	{
    		gl.glDeleteTextures( 3, new int[]{rtt_texture,rtt_texture_resolve,rtt_texture_win}, 0 );
    	}
    	gl.glDeleteTextures( 3, new int[]{rtt_depth,rtt_depth_resolve,rtt_depth_win}, 0 );
    	
    	// Swap interval 0 stops buffer swaps from waiting for vertical sync.
    	gl.setSwapInterval( 0 );
    	
    	rtt_fbo				= genFBO( gl );
    	if(!shadowBuffer)
    	{
    		rtt_texture			= genTexture( gl );
    	}
        rtt_depth			= genTexture( gl );
        
        rtt_fbo_win			= genFBO( gl );
        if(!shadowBuffer)
    	{
        	rtt_texture_win	= genTexture( gl );
    	}
        rtt_depth_win		= genTexture( gl );
        
        rtt_fbo_resolve		= genFBO( gl );
        if(!shadowBuffer)
    	{
        	rtt_texture_resolve	= genTexture( gl );
    	}
        rtt_depth_resolve	= genTexture( gl );
        
        //Render
        configureTexture( gl, rtt_texture, width, height, true, true );
        configureTexture( gl, rtt_depth, width, height, false, true );
        
    	gl.glBindFramebuffer( GL2.GL_FRAMEBUFFER, rtt_fbo );
    	//Draw
    	if(!shadowBuffer)
    	{
    		// The same MSAA > 1 test decides multisampling in configureTexture, so the attachment
    		// target matches how the texture was created.
    		if(MSAA>1)
	        {
	        	gl.glFramebufferTexture2D( GL2.GL_DRAW_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0, GL2.GL_TEXTURE_2D_MULTISAMPLE, rtt_texture, 0 );
	        }
	        else
	        {
	        	gl.glFramebufferTexture2D( GL2.GL_DRAW_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0, GL2.GL_TEXTURE_2D, rtt_texture, 0 );
	        }
    	}
    	else
    	{
    		// With no colour attachment the read buffer is NONE. The draw buffer is left as it is
    		// (GL 4.1 and later need no NONE for completeness): with NONE here, Mesa draws the
    		// next pass into a colour target wrongly.
    		gl.glReadBuffer( GL2.GL_NONE );
    	}
    	
    	//Depth
        if( MSAA>1 )
        {
        	gl.glFramebufferTexture2D( GL2.GL_DRAW_FRAMEBUFFER, GL2.GL_DEPTH_ATTACHMENT, GL2.GL_TEXTURE_2D_MULTISAMPLE, rtt_depth, 0 );
        }
        else
        {
        	gl.glFramebufferTexture2D( GL2.GL_DRAW_FRAMEBUFFER, GL2.GL_DEPTH_ATTACHMENT, GL2.GL_TEXTURE_2D, rtt_depth, 0 );
        }
        // A false result is only printed; setup carries on either way.
        boolean ok = (gl.glCheckFramebufferStatus( GL2.GL_FRAMEBUFFER ) == GL2.GL_FRAMEBUFFER_COMPLETE );
        System.out.println( "Frame Buffer init : "+ ok );
        
        //Render Resolve
        configureTexture( gl, rtt_texture_resolve, width, height, true, false );
        configureTexture( gl, rtt_depth_resolve, width, height, false, false );
        
        gl.glBindFramebuffer( GL2.GL_FRAMEBUFFER, rtt_fbo_resolve );
        if(!shadowBuffer)
    	{
        	gl.glFramebufferTexture2D( GL2.GL_DRAW_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0, GL2.GL_TEXTURE_2D, rtt_texture_resolve, 0 );
    	}
        else
        {
        	gl.glDrawBuffer( GL2.GL_NONE );
        	gl.glReadBuffer( GL2.GL_NONE );
        }
        gl.glFramebufferTexture2D( GL2.GL_DRAW_FRAMEBUFFER, GL2.GL_DEPTH_ATTACHMENT, GL2.GL_TEXTURE_2D, rtt_depth_resolve, 0 );
        
        ok = (gl.glCheckFramebufferStatus( GL2.GL_FRAMEBUFFER ) == GL2.GL_FRAMEBUFFER_COMPLETE );
        System.out.println( "Frame Buffer Window init : "+ ok );
        
        //Window
        configureTexture( gl, rtt_texture_win, width, height, true, false );
        configureTexture( gl, rtt_depth_win, width, height, false, false );
        
        gl.glBindFramebuffer( GL2.GL_FRAMEBUFFER, rtt_fbo_win );
        if(!shadowBuffer)
    	{
        	gl.glFramebufferTexture2D( GL2.GL_DRAW_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0, GL2.GL_TEXTURE_2D, rtt_texture_win, 0 );
    	}
        else
        {
        	gl.glDrawBuffer( GL2.GL_NONE );
        	gl.glReadBuffer( GL2.GL_NONE );
        }
    	gl.glFramebufferTexture2D( GL2.GL_DRAW_FRAMEBUFFER, GL2.GL_DEPTH_ATTACHMENT, GL2.GL_TEXTURE_2D, rtt_depth_win, 0 );
        
        ok = (gl.glCheckFramebufferStatus( GL2.GL_FRAMEBUFFER ) == GL2.GL_FRAMEBUFFER_COMPLETE );
        System.out.println( "Frame Buffer Window init : "+ ok );
        
        // Whatever was bound before the rebuild is bound again, so a rebuild partway through a
        // frame leaves the caller's target in place.
        gl.glBindFramebuffer( GL2.GL_FRAMEBUFFER, previousFbo[0] );
        
        texturesConfigured	= true;
    }
    
    public void bindRenderTexture( GL2 gl )
    {
    	//Remember the current framebuffer so it can be restored
    	gl.glGetIntegerv( GL2.GL_FRAMEBUFFER_BINDING, previousFbo, 0 );
    	
    	gl.glBindFramebuffer( GL2.GL_FRAMEBUFFER, rtt_fbo );
    }
    
    public void unBindRenderTexture( GL2 gl )
    {
    	gl.glBindFramebuffer( GL2.GL_FRAMEBUFFER, previousFbo[0] );
    }
    
    /**
     * Acts only while a capture is requested, the targets exist and caching is off, and it reads
     * from whichever framebuffer is bound for reading at call time. An exception is printed with
     * the size and swallowed, and the flag stays set, so grabFrame's loop tries again.
     */
    public void captureImageFrame( GL2 gl )
    {
    	try
    	{
    		if( RenderSettings.captureImage && texturesConfigured && !InfoPanel.getInstance().isCaching() )
    		{
    			// Example: a 1920x1080 frame needs 8294400 bytes in glBB, so any other capacity
    			// triggers reallocation.
    			if(captureImage == null || width*height*4 != glBB.capacity())
    			{
    				glBB	= ByteBuffer.allocate(4*width*height);
    				glFB	= FloatBuffer.allocate(width*height);
    				
    				captureImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
    				captureDepth = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
    			}
    			
    			//textures
    			gl.glReadPixels( 0, 0, width, height, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, glBB.rewind() );
    			
    			// Pixels are written straight into the raster's int array, which TYPE_INT_RGB
    			// packs as 0xRRGGBB.
    			int[] bd = ((java.awt.image.DataBufferInt) captureImage.getRaster().getDataBuffer()).getData();
    			
    			int b = 0;
    			int g = 0;
    			int r = 0;
    			int alpha = 0;
    			// GL returns rows bottom-up, so row y goes to image row height-y-1; with height
    			// 768, GL row 0 lands in image row 767. rewind leaves the position at 0, so the
    			// relative get calls walk four bytes per pixel in GL_BGRA order.
    			for (int y = 0; y < height; y++)
    			{
					for (int x = 0; x < width; x++) 
					{
			            //First byte read
			            b		= glBB.get() & 0xFF;
			            g		= glBB.get() & 0xFF;
			            r		= glBB.get() & 0xFF;
			            alpha	= glBB.get() & 0xFF;
			            bd[(height-y-1) * width + x] = (r << 16) | (g << 8) | b;
			        }
			    }
    			
    			//depth
    			gl.glReadPixels( 0, 0, width, height, GL2.GL_DEPTH_COMPONENT, GL2.GL_FLOAT, glFB.rewind() );
    			
    			bd = ((java.awt.image.DataBufferInt) captureDepth.getRaster().getDataBuffer()).getData();
    			
    			int packedDepth		= 0;
    			float depth	= 0;
    			for (int y = 0; y < height; y++)
    			{
					for (int x = 0; x < width; x++) 
					{
						// Pack the depth value into 24 bits of RGB
						depth	= glFB.get();
						// Scales depth 0..1 onto 24 bits: 0.5 gives 8388607 (0x7FFFFF), so r is
						// 0x7F and g and b are 0xFF, while 1.0 gives 0xFFFFFF, white.
						packedDepth		= (int)(0xFFFFFF*depth) & 0xFFFFFF;
			            r		= (packedDepth >> 16) & 0xFF;
			            g		= (packedDepth >> 8) & 0xFF;
			            b		= (packedDepth >> 0) & 0xFF;
			            packedDepth		= (r << 16) | (g << 8) | b;
			            
			            bd[(height-y-1) * width + x] = packedDepth;
			        }
			    }
    			
    			// Ends grabFrame's loop unless caching has been switched on again.
    			RenderSettings.captureImage = InfoPanel.getInstance().isCaching();
    		}
    	}
    	catch( Exception e )
    	{
    		System.out.println( width +" "+ height );
    		
    		e.printStackTrace();
    	}
    }
    
    /**
     * Blitting from the multisampled render target into a single-sample target also resolves the
     * samples to one value per pixel. Only the draw binding is restored at the end, and the read
     * binding is left on rtt_fbo.
     */
    public void resolveTexture( GL2 inGL )
    {
    	inGL.glBindFramebuffer( GL2.GL_READ_FRAMEBUFFER, rtt_fbo );
    	inGL.glBindFramebuffer( GL2.GL_DRAW_FRAMEBUFFER, rtt_fbo_win );
    	
    	if( StereoHelper.isEnabled() )
    	{
    		//Copy to resolve buffer, then to win
    		inGL.glBindFramebuffer( GL2.GL_DRAW_FRAMEBUFFER, rtt_fbo_resolve );
    	}
    	
    	// Depth blits accept only GL_NEAREST, so colour and depth need separate calls.
    	inGL.glBlitFramebuffer( 0, 0, width, height, 0, 0, width, height, GL2.GL_COLOR_BUFFER_BIT, GL2.GL_LINEAR );
    	inGL.glBlitFramebuffer( 0, 0, width, height, 0, 0, width, height, GL2.GL_DEPTH_BUFFER_BIT, GL2.GL_NEAREST );
    	
    	if( StereoHelper.isEnabled() )
    	{
    		//Present Frame once again to win
    		inGL.glBindFramebuffer( GL2.GL_READ_FRAMEBUFFER, rtt_fbo_resolve );
        	inGL.glBindFramebuffer( GL2.GL_DRAW_FRAMEBUFFER, rtt_fbo_win );
        	
        	// glBlitFramebuffer takes end coordinates, not sizes, so pWidth serves as x1: with
        	// width 1920 the left eye fills x 0 to 960 and the right eye x 960 to 1920. Mode 2
        	// splits the same way along y, and any other mode copies to the full frame.
        	int xPos	= 0;
        	int yPos	= 0;
        	
        	int pWidth	= width;
        	int pHeight	= height;
        	
        	// Mode 1 splits side by side, mode 2 splits top and bottom
        	if( StereoHelper.getMode() == 1 )
    		{
    			pWidth	/= 2;
        		if( !StereoHelper.isLeftEye() )
        		{
        			xPos	= pWidth;
        			pWidth	= width;
        		}
    		}
        	else if( StereoHelper.getMode() == 2 )
    		{
        		pHeight	/= 2;
        		if( !StereoHelper.isLeftEye() )
        		{
        			yPos	= pHeight;
        			pHeight	= height;
        		}
    		}
        	
        	inGL.glBlitFramebuffer( 0, 0, width, height, xPos, yPos, pWidth, pHeight, GL2.GL_COLOR_BUFFER_BIT, GL2.GL_LINEAR );
        	inGL.glBlitFramebuffer( 0, 0, width, height, xPos, yPos, pWidth, pHeight, GL2.GL_DEPTH_BUFFER_BIT, GL2.GL_NEAREST );
        	
        	inGL.glBindFramebuffer( GL2.GL_READ_FRAMEBUFFER, rtt_fbo );
    	}
    	
    	inGL.glBindFramebuffer( GL2.GL_DRAW_FRAMEBUFFER, previousFbo[0] );
    }
    
    /**
     * Copies the window target to targetFBO and scales it to the target size.
     */
    public void renderTexture( GL2 gl, int targetWidth, int targetHeight, int targetFBO )
    {
    	// Scales rather than crops: a 1920x1080 window target blitted into a 960x540 target is
    	// halved on each axis. With quad-buffer stereo the back-left or back-right buffer is
    	// chosen for the current eye, otherwise the back buffer.
    	gl.glBindFramebuffer( GL2.GL_READ_FRAMEBUFFER, rtt_fbo_win );
    	gl.glBindFramebuffer( GL2.GL_DRAW_FRAMEBUFFER, targetFBO );
    	
    	if( StereoHelper.isQuadMode() )
    	{
    		boolean rightEye = !StereoHelper.isLeftEye();
			
			if( !rightEye )
			{
				gl.glDrawBuffer( GL2.GL_BACK_LEFT );
			}
			else
			{
				gl.glDrawBuffer( GL2.GL_BACK_RIGHT );
			}
    	}
    	else
    	{
    		gl.glDrawBuffer( GL2.GL_BACK );
    	}
    	gl.glViewport( 0, 0, targetWidth, targetHeight );
    	
    	
    	gl.glBlitFramebuffer( 0, 0, width, height, 0, 0, targetWidth, targetHeight, GL2.GL_COLOR_BUFFER_BIT, GL2.GL_LINEAR );
    	gl.glBlitFramebuffer( 0, 0, width, height, 0, 0, targetWidth, targetHeight, GL2.GL_DEPTH_BUFFER_BIT, GL2.GL_NEAREST );
    }
}
