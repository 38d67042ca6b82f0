import ij.CompositeImage;
import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;

import org.scijava.Context;
import org.scijava.command.Command;
import org.scijava.command.CommandService;
import org.scijava.log.LogService;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;

/**
 * Merges a single time-point stack with a time-series stack into one composite
 * hyperstack, repeating the selected channels of the first stack at every time point
 * of the second one.
 */
@Plugin(type = Command.class, menuPath = "Plugins > Time-Series > Merge 1 + T")
public class MergeTimeStacks1PlusT implements Command {

	/* Services */
	@Parameter private LogService log = null;

    /* Persistent members */

    private static int defaultImg1Idx = 0;
    /**
     * Static, so selections persist between runs within one session.
     */
    private static int defaultImg2Idx = 1;
    private static String[] chChoices = new String[] {"CH 1", "CH 2", "CH 3", "CH 4", "All"};
    private static String   defaultChImg1 = chChoices[0];
    private static String   defaultChImg2 = chChoices[0];

    /* Transient members */

    private int chs1[] = null;
    private int chs2[] = null;
    private ImagePlus img1 = null;
    private ImagePlus img2 = null;

	/** Main function of the plugin, called by ImageJ. */
	public void run() {

		// 0 means configured, 1 means fewer than two open images, 2 means cancelled.
		int status = configure();

		if ( status == 1 ) {
			log.error("You need an open image mask an two channel images.");
			return;
		} else if ( status == 2 ) {
			log.debug("Configuration dialog of the plugin 'Merge 1+T' was cancelled.");
			return;
		}

		if (idx1 == idx2) {
			log.error("The stack selections can't be identical. Please select different stacks for the merging.");
			return;
		}
		
		if (img1.getWidth() != img2.getWidth() || img1.getHeight() != img2.getHeight()) {
			log.error("The stacks have to have the same image height and width.");
			return;
		}

		// Only slice counts must match; the frame count comes from the time series alone.
		if (img1.getNSlices () != img2.getNSlices ()) {
			log.error("The image files have to have the same number of slices (stack size)");
			return;
		}

		// very much hard coded: get image 1 from its first time point, and image two from its respective time point

		ImageStack stk = new ImageStack(img1.getWidth(), img2.getHeight());

		// interleave the channels of both inputs per slice and frame, so that the
		// resulting stack is in hyperstack order (channel, slice, frame)
		for (int f=1;f<=img2.getNFrames();f++) {
			for (int s=1;s<=img2.getNSlices();s++) {
				for (int c1 : chs1) {
					// Image 1 contributes the same planes at every frame, since its position never
					// depends on f.
					img1.setPosition(c1, s, 0);
					stk.addSlice(img1.getProcessor());
					log.info("add f="+f+", s="+s+", c="+c1+"from input 1");
				}
				for (int c2 : chs2) {
					img2.setPosition(c2, s, f);
					stk.addSlice(img2.getProcessor());
					log.info("add f="+f+", s="+s+", c="+c2+"from input 2");
				}
			}
		}
		ImagePlus img = new ImagePlus ("merge", stk);
		int chs = chs1.length + chs2.length;
		// Channels vary fastest in the loop above, so with 1 channel from image 1, 3 from image 2,
		// 5 slices and 10 frames the stack holds 4*5*10 = 200 planes in (channel, slice, frame)
		// order.
		img.setDimensions(chs, img2.getNSlices(), img2.getNFrames());
		CompositeImage comp = new CompositeImage(img, CompositeImage.COLOR);
		comp.show();

	}

	private int[] getChannelIndices (String in, int nChannels) {
		// "All" selects every channel of the image
		int[] chs;
		if (in.equals("All")) {
			chs = new int[nChannels];
			for (int c=0;c<nChannels;c++) { chs[c] = c+1; }
		} else {
			chs = new int[1];
			// Strips the "CH " prefix, so "CH 2" selects channel 2.
			chs[0] = Integer.parseInt(in.substring(3));
		}
		return chs;
	}

	private int idx1 = 0;
	private int idx2 = 0;

	private int configure() {

        int[] idList = WindowManager.getIDList();
        if (idList == null || idList.length < 2) { return 1; }
        // Stored defaults can exceed the current window count when images were closed since the
        // last run; resetting keeps imgList lookups in range.
        if (Math.max(defaultImg1Idx, defaultImg2Idx) >= idList.length) { defaultImg1Idx = 0; defaultImg2Idx = 1; }

        String[] imgList = new String[idList.length];
        for (int i=0; i < idList.length; ++i) {
            imgList[i] = WindowManager.getImage(idList[i]).getTitle();
        }

		/* Set up the Dialog */
        GenericDialog gd = new GenericDialog("Merge 1 + T");
        gd.addChoice("Single time-point stack"       , imgList, imgList[defaultImg1Idx]);
        gd.addChoice("   Channel selection", chChoices, defaultChImg1);
        gd.addChoice("Time series stack"  , imgList, imgList[defaultImg2Idx]);
        gd.addChoice("   Channel selection", chChoices, defaultChImg2);

        gd.showDialog();
        if (gd.wasCanceled()) { return 2; };
 
        /* Parse and store the settings */
        defaultImg1Idx = gd.getNextChoiceIndex();
        // Maps the dialog index to a window ID, which the run method compares to reject picking
        // the same image twice.
        idx1 = idList[defaultImg1Idx];
        img1 = WindowManager.getImage(idx1);
        // getNextChoice and getNextChoiceIndex must be read in the order the choices were added.
        defaultChImg1 = gd.getNextChoice();
        chs1 = getChannelIndices(defaultChImg1, img1.getNChannels());

        defaultImg2Idx = gd.getNextChoiceIndex();
        idx2 = idList[defaultImg2Idx];
        img2 = WindowManager.getImage(idx2);
        defaultChImg2 = gd.getNextChoice();
        chs2 = getChannelIndices(defaultChImg2, img2.getNChannels());
		return 0;

	}

	/** Stands in for the ImageJ2/Fiji host: opens the images named in args and runs this command. */
	public static void main(String... args) {
		new ImageJ();
		for (String arg : args) { ImagePlus imp = IJ.openImage(arg); if (imp != null) { imp.show(); } }
		new Context().service(CommandService.class).run(MergeTimeStacks1PlusT.class, true);
	}

}
