/*
 * Tests the MergeTimeStacks1PlusT command by running it through a SciJava context with ImageJ
 * macro options in place of its dialog. Each test opens small 16-bit stacks whose first pixel
 * encodes the image, channel, slice and frame. It then checks either the window titled merge or
 * the ordered error messages caught from the log. After each test every window is closed and the
 * context disposed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.scijava.Context;
import org.scijava.command.CommandService;
import org.scijava.log.LogLevel;
import org.scijava.log.LogService;
import org.scijava.module.Module;
import org.scijava.module.ModuleService;

public class MergeTimeStacks1PlusTTest {

	private final Context context = new Context(CommandService.class, ModuleService.class, LogService.class);
	private final List<String> errors = new ArrayList<>();
	{
		// Keeps the text of each ERROR-level log message in arrival order, so a test can compare
		// the exact sequence.
		context.service(LogService.class).addLogListener(m -> { if (m.level() == LogLevel.ERROR) errors.add(m.text()); });
	}

	/** Shows a stack whose planes hold id*1000 + channel*100 + slice*10 + frame. */
	private static void show(String title, int id, int w, int h, int c, int z, int t) {
		ImagePlus imp = IJ.createImage(title, "16-bit", w, h, c, z, t);
		for (int i = 1; i <= c * z * t; i++) {
			int[] p = imp.convertIndexToPosition(i);
			// The position array holds the 1-based channel, slice and frame, so id 2, channel 3,
			// slice 1, frame 2 stores 2312.
			imp.getStack().setVoxel(0, 0, i - 1, id * 1000 + p[0] * 100 + p[1] * 10 + p[2]);
		}
		imp.show();
	}

	/** Runs the command as its host does, answering the dialog with ImageJ macro options. */
	private ImagePlus merge(String options) throws InterruptedException {
		Module module = context.service(ModuleService.class).createModule(
			context.service(CommandService.class).getCommand(MergeTimeStacks1PlusT.class));
		// ImageJ hands macro options only to threads named with the Run$_ prefix, and join makes
		// sure the output window exists before the lookup.
		Thread thread = new Thread(module, "Run$_merge");
		Macro.setOptions(thread, options);
		thread.start();
		thread.join();
		return WindowManager.getImage("merge");
	}

	@After
	public void closeAll() {
		int[] ids = WindowManager.getIDList();
		if (ids != null) for (int id : ids) WindowManager.getImage(id).close();
		context.dispose();
	}

	@Test
	public void mergesChosenChannelsAtEveryFrame() throws InterruptedException {
		show("single", 1, 4, 3, 5, 2, 1);
		show("series", 2, 4, 3, 3, 2, 3);
		// Expects 1 channel from single plus 3 from series, with series' 2 slices and 3 frames.
		ImagePlus merge = merge("single=single channel=[CH 2] time=series channel_0=All");
		assertArrayEquals(new int[] {4, 3, 4, 2, 3}, merge.getDimensions());
		for (int t = 1; t <= 3; t++) for (int z = 1; z <= 2; z++) for (int c = 1; c <= 4; c++) {
			// For c=1, z=2 every frame expects 1221, single's CH 2 at frame 1. For c=4, z=1, t=3
			// it expects 2313, series channel 3.
			int expected = c == 1 ? 1000 + 200 + z * 10 + 1 : 2000 + (c - 1) * 100 + z * 10 + t;
			assertEquals(expected, merge.getStack().getVoxel(0, 0, merge.getStackIndex(c, z, t) - 1), 0);
		}
	}

	@Test
	public void logsEachErrorAndMergesNothing() throws InterruptedException {
		show("a", 1, 4, 3, 1, 2, 1);
		// Each following call should log exactly one error, in order: wide differs in width, high
		// in height, thick in slice count.
		merge("");
		show("wide", 2, 5, 3, 1, 2, 1);
		merge("single=a time=a");
		merge("single=a time=wide");
		show("high", 3, 4, 4, 1, 2, 1);
		merge("single=a time=high");
		show("thick", 4, 4, 3, 1, 3, 1);
		merge("single=a time=thick");
		String size = "The stacks have to have the same image height and width.";
		assertEquals(Arrays.asList("You need an open image mask an two channel images.",
			"The stack selections can't be identical. Please select different stacks for the merging.",
			size, size, "The image files have to have the same number of slices (stack size)"), errors);
		assertNull(WindowManager.getImage("merge"));
	}
}
