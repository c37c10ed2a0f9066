/*
 * Builds a file-chooser accessory panel that previews the selected image. propertyChange reacts
 * only to selected-file changes: it reads the file's first image with ImageIO, fills an ImageInfo
 * with name, size and format, and draws a 150x150 copy. It passes that copy to the Thumbnail and
 * the info to update_image_info. If the selection is null or unreadable, the blank DEF_IMAGE and
 * empty text are shown. Thumbnail rescales the image it is given and paints it stretched to its
 * own size.
 */
package loader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public final class ImportImageAccessor extends JPanel implements PropertyChangeListener {
	/**
	 * Side of the square thumbnail and the panel's preferred width.
	 */
	private static final int IMG_SIZE=150;
	
	private final JEditorPane _jep_content;
	
	private final Thumbnail _thumb_image;
	
    private final class ImageInfo {
    	public int _width;
    	public int _height;
    	public String _filename;
    	public String _type;
    }
    
    public final class Thumbnail extends JPanel {
    	/**
    	 * A small placeholder so paint has an image before the first set_image.
    	 */
    	private BufferedImage _img=new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
    	private int _img_w;
    	private int _img_h;
    	
    	public Thumbnail(int dim_x, int dim_y) {
    		Dimension dim=new Dimension(dim_x, dim_y);
    		setMaximumSize(dim);
    		setMinimumSize(dim);
    		setPreferredSize(dim);
    	}
    	
    	public void set_image(Image img) {
    		// calculate new image size
			int img_w=img.getWidth(this);
			int img_h=img.getHeight(this);
			int panel_w=this.getWidth();
			int panel_h=this.getHeight();
			// The integer divisions need the panel to be laid out with nonzero width and height.
			// Example: a 300x600 image on a 150x150 panel gives 2 <= 4, so ratio 2.0, width 150
			// and height 300. The 150x150 image from propertyChange gives ratio 1 and stays
			// 150x150.
			if (img_w/panel_w<=img_h/panel_h) {
				double ratio=((double)img_w)/(double)panel_w;
				_img_w=panel_w;
				_img_h=(int)((double)panel_w*ratio);
			} else {
				double ratio=((double)img_h)/(double)panel_h;
				_img_h=panel_h;
				_img_w=(int)((double)panel_h*ratio);
			}
			// rescale and write to bufferedimage
			_img=new BufferedImage(_img_w, _img_h, BufferedImage.TYPE_INT_ARGB);
			_img.getGraphics().drawImage(img, 0, 0, _img_w, _img_h, this);
    	}
    	
    	@Override public final void paint(Graphics g) {
    		Graphics2D g2=(Graphics2D)g;
    		// Stretches to the whole panel whatever _img's size, filling transparent pixels with
    		// black.
    		g2.drawImage(_img, 0, 0, this.getWidth(), this.getHeight(), Color.black, null);
    	}
    	
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public ImportImageAccessor() {
    	setPreferredSize(new Dimension(IMG_SIZE, 250));
    	
    	_jep_content=new JEditorPane();
    	_jep_content.setEditable(false);
        _jep_content.setContentType("text/html");
        // Called before _thumb_image exists; this works because update_image_info touches only
        // _jep_content, which must be created first.
        update_image_info(null);
        
        _thumb_image=new Thumbnail(IMG_SIZE, IMG_SIZE);

        setLayout(new BorderLayout());
        add(_thumb_image, BorderLayout.NORTH);
        add(_jep_content, BorderLayout.CENTER);
    }
    
    public void update_image_info(ImageInfo info) {
    	// text information...
    	String str;
    	if (info!=null) {
    		str="<html>"+
    			"<font size=3>"+
    			info._filename+"<br/>"+
    			"Dimension: "+info._width+" x "+info._height+"<br/>"+
    			"Type: "+info._type+"<br/>"+
    			"</font>"+"</html>";
    	} else {
    		// A null info clears the text.
    		str="<html><font size=2></font></html>";
    	}
		_jep_content.setText(str);
    }

    /**
     * Blank image shown when nothing could be read.
     */
    private BufferedImage DEF_IMAGE=new BufferedImage(100, 100, BufferedImage.TYPE_INT_BGR);
    
    @Override public void propertyChange(PropertyChangeEvent e) {
        String propertyName=e.getPropertyName();
        if (propertyName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
            File selection=(File)e.getNewValue();
            BufferedImage img=DEF_IMAGE;
            BufferedImage orig_img=null;
            
        	ImageInfo info=null;
            if (selection!=null) {
		        String name=selection.getAbsolutePath();
		        if (name!=null) {
		        	// use new ImageIO interface
					ImageInputStream iis=null;
					try {
						iis=ImageIO.createImageInputStream(selection);
						Iterator<ImageReader> readers=ImageIO.getImageReaders(iis);
						if (readers!=null) {
					        if (readers.hasNext()) {
					        	final ImageReader reader=readers.next();
					        	try {
					    		reader.setInput(iis, true);	// ignore metadata, true is faster
					    		// generate image info
					    		info=new ImageInfo();
					    		info._filename=new String(selection.getName());
					    		info._width=reader.getWidth(0);
					    		info._height=reader.getHeight(0);
					    		info._type=reader.getFormatName();
								// Reads the whole first image, then scales it to 150x150 without
								// keeping its aspect ratio.
								orig_img=reader.read(0);
								img=new BufferedImage(IMG_SIZE, IMG_SIZE, BufferedImage.TYPE_INT_RGB);
								img.getGraphics().drawImage(orig_img, 0, 0, IMG_SIZE, IMG_SIZE, null);
					        	} finally {
					        		// Disposed in finally so the reader is released if reading
					        		// throws.
					        		reader.dispose();
					        	}
					        }
						}
					} catch (IOException ex) {
						// ignore error for now ...
					} finally {
						// The stream is closed on every path, and close errors are swallowed.
						if (iis!=null) {
							try {
								iis.close();
							} catch (IOException ex) {
								// ignore error for now ...
							}
						}
					}
		        }
            }
            // Runs on every selection change, so a failed read resets the preview to the default
            // image and empty text.
            _thumb_image.set_image(img);
            // generate textual information...
            update_image_info(info);
            repaint();
        }
    }

}
