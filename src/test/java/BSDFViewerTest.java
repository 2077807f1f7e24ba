/*
 * Tests a Processing sketch by running it in a real window and feeding it mouse presses,
 * file-chooser answers and Enter in its text fields, then checking its fields and the pixels of
 * its last drawn frame. A draw hook registered on the sketch copies each finished frame into shot
 * with its frame number. settle waits on that number and keeps asking for redraws, so each
 * assertion reads a full frame drawn after the input was handled. Helpers write Window XML files
 * into a temporary folder from a Cell function. Expected hemispherical sums come from the sketch's
 * own fluxpercent, so the tests check which column is shown, not the weights.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.core.PImage;

// Drives the sketch in its own window (under Xvfb) the way a user does: clicks, dialogs, Enter.
public class BSDFViewerTest {

  /**
   * A fresh folder is made for each test and removed after it; newFile fails if a name is created
   * twice, so names within one test must differ.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  BSDFViewer viewer;
  /**
   * Starts true so the first settle in start() has no pending event to wait for; press clears it
   * and the event-thread task sets it again. volatile because it is written on the event thread
   * and read on the test thread.
   */
  volatile boolean handled = true;
  volatile PImage shot;             // the window as the last draw() left it
  /**
   * Written by the sketch's thread after shot, so a test thread that sees a newer frame number
   * through this volatile also sees that frame's image. -1 means no frame has been captured yet.
   */
  volatile int shotFrame = -1;

  /**
   * Value of the BSDF entry for outgoing patch out and incident patch in, both counted from 1.
   */
  interface Cell { double value(int out, int in); }

  @Before public void start() throws Exception {
    viewer = new BSDFViewer();
    // Registered before the sketch starts so its very first frame is already captured.
    viewer.registerMethod("draw", this);
    PApplet.runSketch(new String[] { "BSDFViewer" }, viewer);
    settle();
  }

  @After public void stop() {
    viewer.dispose();
    // The window is closed as well as the sketch, so no window from one test stays on screen into
    // the next.
    viewer.frame.dispose();
  }

  // ---- helpers

  static void waitFor(BooleanSupplier condition) throws Exception {
    // A 20-second deadline polled every 20 ms; the assertion fails the test with "timed out"
    // instead of hanging.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  // called by the sketch after each draw()
  public void draw() {
    shot = viewer.get();
    shotFrame = viewer.frameCount;
  }

  // waits until the events are handled and a draw() begun after them is done
  void settle() throws Exception {
    waitFor(() -> handled);
    // The frame count is read only after the events are handled, so a frame numbered above it was
    // drawn after them.
    int frame = viewer.frameCount;
    waitFor(() -> {
      if (shotFrame > frame) return true;
      // A redraw is requested on every poll, so a new frame comes even if the sketch draws only on
      // request.
      viewer.redraw();
      return false;
    });
  }

  void press(int x, int y) {
    // Cleared on this thread before posting, so a later settle cannot see a stale true from an
    // earlier event.
    handled = false;
    EventQueue.invokeLater(() -> {
      // Dispatched on the event thread as a real press would be: left button, click count 1,
      // position in sketch pixels.
      viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
      handled = true;
    });
  }

  void click(int x, int y) throws Exception {
    press(x, y);
    settle();
  }

  // presses a button that opens a file dialog, and approves the dialog with this file, or cancels it if null
  void choose(int x, int y, File file) throws Exception {
    press(x, y);
    // A one-element array because the lambda cannot assign a local variable; waitFor keeps polling
    // until a chooser is showing.
    JFileChooser[] chooser = new JFileChooser[1];
    waitFor(() -> (chooser[0] = openChooser()) != null);
    // The selection is answered on the event thread; then the test waits for the dialog to close
    // and for a frame drawn after the choice.
    EventQueue.invokeLater(() -> {
      if (file == null) { chooser[0].cancelSelection(); return; }
      chooser[0].setSelectedFile(file); chooser[0].approveSelection();
    });
    waitFor(() -> openChooser() == null);
    settle();
  }

  /**
   * Returns the chooser in the first showing dialog whose content pane starts with a JFileChooser,
   * or null when none is showing.
   */
  static JFileChooser openChooser() {
    for (Window window : Window.getWindows()) {
      if (window instanceof JDialog && window.isShowing()
          && ((JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser) {
        return (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
      }
    }
    return null;
  }

  void load(File file) throws Exception {
    // Presses the Load button at (80, 15).
    choose(80, 15, file);
  }

  // a Window XML file; blocks are Wavelength, WavelengthDataDirection, ScatteringData
  File write(String name, String structure, String basis, String... blocks) throws Exception {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<WindowElement xmlns=\"http://windows.lbl.gov\">\n<Optical>\n<Layer>\n"
        + "  <Material><Name>Test</Name></Material>\n  <DataDefinition>\n    <IncidentDataStructure>" + structure + "</IncidentDataStructure>\n");
    // With a null basis the DataDefinition holds only IncidentDataStructure.
    if (basis != null) xml.append("    <AngleBasis><AngleBasisName>" + basis + "</AngleBasisName></AngleBasis>\n");
    xml.append("  </DataDefinition>\n");
    // Blocks are read three at a time, so their count must be a multiple of three; with none the
    // file has no WavelengthData at all, as in rows.xml.
    for (int i = 0; i < blocks.length; i += 3) {
      xml.append("  <WavelengthData>\n    <LayerNumber>System</LayerNumber>\n    <Wavelength unit=\"Integral\">" + blocks[i] + "</Wavelength>\n"
          + "    <WavelengthDataBlock>\n      <WavelengthDataDirection>" + blocks[i + 1] + "</WavelengthDataDirection>\n"
          + "      <ScatteringData>\n" + blocks[i + 2] + "\n      </ScatteringData>\n    </WavelengthDataBlock>\n  </WavelengthData>\n");
    }
    File file = folder.newFile(name);
    Files.write(file.toPath(), (xml + "</Layer>\n</Optical>\n</WindowElement>\n").getBytes("UTF-8"));
    return file;
  }

  // rows are outgoing patches, columns incident ones, as in the Window XML "Columns" structure
  static String matrix(int n, Cell cell) {
    // Example: n = 2 with PEAKED gives "10.0, 0.02\n0.01, 10.0\n", one line per outgoing patch.
    StringBuilder text = new StringBuilder();
    for (int out = 1; out <= n; out++) {
      for (int in = 1; in <= n; in++) text.append(cell.value(out, in)).append(in < n ? ", " : "\n");
    }
    return text.toString();
  }

  // Direct Hemispherical of one column, from the viewer's own flux weights
  float column(int n, int in, Cell cell) {
    // Sums the sketch's flux weights over every outgoing patch of incident column in, in floats
    // like the sketch.
    float sum = 0;
    for (int out = 1; out <= n; out++) sum += viewer.fluxpercent(in, out, (float) cell.value(out, in));
    return sum;
  }

  /**
   * PEAKED puts 10 on the diagonal and 0.01 × in elsewhere, so no two columns are alike: column 26
   * has 10 at patch 26 and 0.26 everywhere else. UNIFORM makes every column the same.
   */
  static final Cell PEAKED = (out, in) -> out == in ? 10 : 0.01 * in;
  static final Cell UNIFORM = (out, in) -> 0.2;

  int pixel(int x, int y) {
    // An ARGB colour from the last captured frame, at sketch pixel coordinates.
    return shot.get(x, y);
  }

  // ---- one test a job

  @Test public void startShowsEmptyGridsButtonsAndScaleFields() {
    assertFalse(viewer.fileload);
    assertEquals("100", viewer.scalemax.getText());
    assertEquals("4", viewer.scaledecades.getText());
    // Each scale field is sized to fill the panel that holds it.
    assertEquals(viewer.inputPanel.getSize(), viewer.scalemax.getSize());
    assertEquals(viewer.decPanel.getSize(), viewer.scaledecades.getSize());
    assertEquals(viewer.color(235), pixel(viewer.ihX + 70, viewer.ihY));      // an empty incident patch
    assertEquals(viewer.color(255, 255, 0), pixel(viewer.ihX, viewer.ihY));  // the incident patch
    assertEquals(viewer.color(255), pixel(viewer.ohX + 100, viewer.ohY));     // an empty outgoing patch
    assertEquals(viewer.color(175), pixel(160, 8));                            // the load button
    assertTrue(viewer.red(pixel(viewer.sX + 15, viewer.sY + 3)) > 150);       // the top of the colour scale
  }

  @Test public void showsKlemsFullColumnOfIncidentPatch() throws Exception {
    // Klems Full has 145 patches; incident patch 1 is picked before any click.
    load(write("full.xml", "Columns", "LBNL/Klems Full", "Visible", "Transmission Front", matrix(145, PEAKED)));
    assertEquals("LBNL/Klems Full", viewer.dataformat);
    assertEquals("Visible", viewer.Wavelength);
    assertEquals("Transmission Front", viewer.Direction);
    assertEquals(column(145, 1, PEAKED), viewer.hemispherical, 1e-5);
    assertNotEquals(viewer.color(255), pixel(viewer.ohX + 100, viewer.ohY));
    // Under PEAKED column 1 has 10 at the central outgoing patch and 0.01 elsewhere, so the centre
    // and an outer patch must differ.
    assertNotEquals(pixel(viewer.ohX, viewer.ohY), pixel(viewer.ohX + 100, viewer.ohY));
  }

  @Test public void showsKlemsFullHorizonColumnOfIncidentPatch() throws Exception {
    load(write("horizon.xml", "Columns", "Andy/Klems Full Horizon", "Visible", "Transmission Front", matrix(146, UNIFORM)));
    assertEquals("Andy/Klems Full Horizon", viewer.dataformat);
    assertEquals(column(146, 1, UNIFORM), viewer.hemispherical, 1e-5);
    // Points just above and below the centre fall in the two central half patches of the horizon
    // basis; with UNIFORM data they match.
    int half = pixel(viewer.ohX, viewer.ohY - 5);
    assertEquals(half, pixel(viewer.ohX, viewer.ohY + 5));
    assertNotEquals(viewer.color(255), half);
  }

  @Test public void showsTensorTreeForPickedIncidentDirection() throws Exception {
    // child bits: incident a, incident b, outgoing a, outgoing b; each quarter of the square is pi/4 of projected solid angle
    String tree = "{ {0.8} {0} {0} {0}  {0.8} {0} {0} {0}  {0} {0} {0} {0}  {0} {0} {0} {0.4} }";
    load(write("tree.xml", "TensorTree4", null, "Visible", "Transmission Front", tree));
    assertEquals("TensorTree4", viewer.dataformat);
    assertEquals("orthographic", viewer.projection);
    assertEquals("Visible Front Transmission", viewer.Direction);
    assertEquals(0.4 * Math.PI / 4, viewer.hemispherical, 1e-4);     // normal incidence: a and b in the upper halves

    // Expected values take 210 pixels as the orthographic radius: an offset of 100 gives sin θ =
    // 100/210, about 28.4 degrees, and x is negated.
    click(viewer.ihX + 100, viewer.ihY);                               // x < 0: incident a in the lower half
    assertEquals(-100.0 / 210, viewer.invec[0], 1e-6);
    assertEquals(Math.toDegrees(Math.asin(100.0 / 210)), viewer.inangle[0], 1e-3);
    assertEquals(0.8 * Math.PI / 4, viewer.hemispherical, 1e-4);
  }

  @Test public void refusesUnknownStructureAndAngleBasis() throws Exception {
    load(write("full.xml", "Columns", "LBNL/Klems Full", "Visible", "Transmission Front", matrix(145, UNIFORM)));
    // A load that fails after a good one clears fileload and blanks the outgoing hemisphere, so
    // the old data is not left showing.
    load(write("half.xml", "Columns", "LBNL/Klems Half", "Visible", "Transmission Front", matrix(3, UNIFORM)));
    assertFalse(viewer.fileload);
    assertTrue(viewer.ErrMsg, viewer.ErrMsg.contains("LBNL/Klems Half"));
    assertEquals(viewer.color(255), pixel(viewer.ohX + 100, viewer.ohY));

    // No basis and no blocks; the message names the structure.
    load(write("rows.xml", "Rows", null));
    assertFalse(viewer.fileload);
    assertEquals("Unrecognized BSDF angle basis: Rows", viewer.ErrMsg);
  }

  @Test public void clickPicksIncidentPatch() throws Exception {
    load(write("full.xml", "Columns", "LBNL/Klems Full", "Visible", "Transmission Front", matrix(145, PEAKED)));
    click(viewer.ihX + 70, viewer.ihY);                               // 30 degrees, azimuth 0: first patch of the 25-35 ring
    // 26 = 1 + 8 + 16 + 1: after the rings of 1, 8 and 16 patches.
    assertEquals(26, viewer.incident);
    assertEquals(viewer.color(255, 255, 0), pixel(viewer.ihX + 70, viewer.ihY));
    assertEquals(column(145, 26, PEAKED), viewer.hemispherical, 1e-5);
  }

  @Test public void clickReadsOutgoingPatch() throws Exception {
    load(write("full.xml", "Columns", "LBNL/Klems Full", "Visible", "Transmission Front", matrix(145, PEAKED)));
    click(viewer.ohX - 103, viewer.ohY);                              // outgoing patch 26, mirrored through the centre
    assertEquals(26, viewer.overpatch);
    // Column 1 of PEAKED has 0.01 at outgoing patch 26; patchval is that flux weight times 100.
    assertEquals(100 * viewer.fluxpercent(1, 26, 0.01f), viewer.patchval, 1e-4);
    click(700, 690);                                                   // outside both hemispheres
    assertEquals(1000, viewer.patchval, 0);
  }

  @Test public void arrowsStepThroughWavelengthData() throws Exception {
    for (int n = 145; n <= 146; n++) {
      String basis = n == 145 ? "LBNL/Klems Full" : "Andy/Klems Full Horizon";
      // Two blocks, so the arrows have two sets to step between.
      load(write(n + ".xml", "Columns", basis, "Visible", "Transmission Front", matrix(n, UNIFORM),
          "Visible", "Reflection Front", matrix(n, PEAKED)));
      assertEquals(2, viewer.numBRTDF);
      choose(80, 15, null);                                            // a cancelled load keeps the file
      assertTrue(viewer.filename.endsWith(n + ".xml"));
      // The right arrow above the outgoing hemisphere moves to set 2; the one at ohX - 120 moves
      // back to set 1.
      click(viewer.ohX + 120, viewer.ohY - viewer.ohH / 2 - 16);
      assertEquals(basis + " 2", "Reflection Front", viewer.Direction);
      assertEquals(column(n, 1, PEAKED), viewer.hemispherical, 1e-5);
      click(viewer.ohX - 120, viewer.ohY - viewer.ohH / 2 - 16);
      assertEquals(basis + " 1", "Transmission Front", viewer.Direction);
      assertEquals(column(n, 1, UNIFORM), viewer.hemispherical, 1e-5);
    }
  }

  @Test public void savesImage() throws Exception {
    // Given without an extension; the saved image is read back with ".png" added.
    File file = new File(folder.getRoot(), "shot");
    choose(80, 47, file);
    assertEquals(1180, ImageIO.read(new File(file.getPath() + ".png")).getWidth());
  }

  @Test public void helpButtonTogglesOverlay() throws Exception {
    // Help button; a second press hides the overlay again.
    click(50, 73);
    assertTrue(viewer.showHelp);
    assertEquals("Hide Help", viewer.helpBut.tex);
    assertEquals(viewer.color(255, 0, 0), pixel(200, 32));            // the first help arrow
    click(50, 73);
    assertFalse(viewer.showHelp);
    assertEquals(viewer.color(255), pixel(200, 32));
  }

  @Test public void patchNumbersButtonToggles() throws Exception {
    click(50, 96);
    assertTrue(viewer.dispNumbers);
    assertEquals("Hide Patch Numbers", viewer.patchBut.tex);
    click(50, 96);
    assertFalse(viewer.dispNumbers);
    assertEquals("Show Patch Numbers", viewer.patchBut.tex);
  }

  @Test public void projectionButtonsChangeHowClicksAreRead() throws Exception {
    click(110, 119);                                                   // Orthographic
    assertEquals("orthographic", viewer.projection);
    click(viewer.ihX + 126, viewer.ihY);                              // 0.6 of the radius: 36.9 degrees
    // 46 = 1 + 8 + 16 + 20 + 1, the first patch of the 35 to 45 degree ring. In equidistant
    // projection the same 126 pixels give 0.6 × 90 = 54 degrees, ring 50 to 60, first patch 1 + 8
    // + 16 + 20 + 24 + 1 = 70.
    assertEquals(46, viewer.incident);
    click(37, 119);                                                    // Equidistant
    assertEquals("equidistant", viewer.projection);
    click(viewer.ihX + 126, viewer.ihY);                              // 54 degrees
    assertEquals(70, viewer.incident);
  }

  @Test public void scaleFieldsAndButtonsSetColours() throws Exception {
    load(write("full.xml", "Columns", "LBNL/Klems Full", "Visible", "Transmission Front", matrix(145, UNIFORM)));
    int x = viewer.ohX + 100, y = viewer.ohY;
    int log100 = pixel(x, y);
    viewer.scalemax.setText("1");                                      // typed, then Enter
    // invokeAndWait runs the field's action listeners before settle starts waiting for a frame.
    EventQueue.invokeAndWait(() -> viewer.scalemax.dispatchEvent(new ActionEvent(viewer.scalemax, ActionEvent.ACTION_PERFORMED, "")));
    settle();
    int log1 = pixel(x, y);
    assertNotEquals(log100, log1);
    // With maximum 100 the uniform value sits toward the blue end; with maximum 1 it moves toward
    // red.
    assertTrue(viewer.blue(log100) > viewer.red(log100) && viewer.red(log1) > viewer.blue(log1));

    click(110, 143);                                                   // Linear Scale
    assertFalse(viewer.scaleLog);
    // Linear Scale puts the minimum field in the panel that held the decades field.
    assertSame(viewer.scalemin, viewer.decPanel.getComponent(0));
    assertNotEquals(log1, pixel(x, y));
  }

  // ---- the rules the jobs rest on

  @Test public void patchHitTestsFindEachNumberedPatch() {
    // Patches per ring, from the centre out; the horizon basis splits the central patch in two.
    int[][] rings = { { 1, 8, 16, 20, 24, 24, 24, 16, 12 }, { 2, 8, 16, 20, 24, 24, 24, 16, 12 } };
    float[] klemsCentres = { 0, 10, 20, 30, 40, 50, 60, 70, 82.5f };
    float[] horizonCentres = { 2, 10, 20, 30, 40, 50, 60, 70, 82.5f };
    int d = viewer.ihW;
    for (String projection : new String[] { "equidistant", "orthographic" }) {
      viewer.projection = projection;
      int m = 1;
      for (int i = 0; i < 9; i++) {
        double da = 2 * Math.PI / rings[0][i];
        // Orthographic radius is sin(θ) × d/2, equidistant θ/90 × d/2. Each patch centre is hit,
        // and its point mirrored through the centre must give the same number from the transmitted
        // test.
        double r = projection.equals("orthographic") ? Math.sin(Math.toRadians(klemsCentres[i])) * d / 2 : klemsCentres[i] / 90 * d / 2;
        for (int j = 0; j < rings[0][i]; j++, m++) {
          int x = (int) Math.round(r * Math.cos(da * j)), y = (int) Math.round(r * Math.sin(da * j));
          assertEquals(projection, m, viewer.whichPatch(500 + x, 500 + y, 500, 500, d, d));
          assertEquals(projection, m, viewer.whichPatchTrans(500 - x, 500 - y, 500, 500, d, d));
        }
      }
    }
    viewer.projection = "equidistant";
    int m = 1;
    for (int i = 0; i < 9; i++) {
      double da = 2 * Math.PI / rings[1][i];
      double r = horizonCentres[i] / 90 * d / 2;
      for (int j = 0; j < rings[1][i]; j++, m++) {
        // Horizon patches run clockwise from the left, centred half a step in: ring 0 has da = π,
        // so patch 1 sits at angle π/2, 2 degrees out.
        int x = (int) Math.round(r * Math.cos(-da * j - da / 2 + Math.PI)), y = (int) Math.round(r * Math.sin(-da * j - da / 2 + Math.PI));
        assertEquals(m, viewer.whichPatchHorizion(500 + x, 500 + y, 500, 500, d, d));
        assertEquals(m, viewer.whichPatchTransHorizion(500 - x, 500 - y, 500, 500, d, d));
      }
    }
  }

  @Test public void fluxWeightsLineUpWithTheirPatches() {
    // One slot larger, to index patches from 1.
    float[] klems = new float[146], horizon = new float[147];
    for (int p = 1; p <= 145; p++) klems[p] = viewer.fluxpercent(1, p, 1);
    // Setting the format directly switches fluxpercent to horizon weights without a load.
    viewer.dataformat = "Andy/Klems Full Horizon";
    for (int p = 1; p <= 146; p++) horizon[p] = viewer.fluxpercent(1, p, 1);
    assertEquals(klems[1] / 2, horizon[1], 1e-5);                      // two half patches at the centre
    assertEquals(klems[1] / 2, horizon[2], 1e-5);
    // After the split centre, horizon patch p + 1 carries Klems patch p's weight.
    for (int p = 2; p <= 145; p++) assertEquals("patch " + p, klems[p], horizon[p + 1], 1e-6);
  }

  @Test public void tensorTreeBlockFollowsZSigns() throws Exception {
    load(write("tree.xml", "TensorTree4", null, "Visible", "Transmission Front", "{ 0.4 }", "Visible", "Reflection Front", "{ 0.1 }",
        "NIR", "Transmission Back", "{ 9 }", "Visible", "Transmission Back", "{ 0.2 }", "Visible", "Reflection Back", "{ 0.3 }"));
    double[] values = { 0.4, 0.1, 0.2, 0.3 };
    // In and out z signs for the Visible sets in order: transmission front, reflection front,
    // transmission back, reflection back.
    int[][] signs = { { 1, -1 }, { 1, 1 }, { -1, 1 }, { -1, -1 } };
    for (int set = 1; set <= 4; set++) {
      assertEquals(set, viewer.curBRTDF);
      assertEquals(signs[set - 1][0], viewer.inZ);
      assertEquals(signs[set - 1][1], viewer.outZ);
      assertEquals(signs[set - 1][0], Math.signum(viewer.invec[2]), 0);
      // A one-value tree is uniform, so the hemispherical sum is value × π.
      assertEquals(values[set - 1] * Math.PI, viewer.hemispherical, 1e-4);
      click(viewer.ohX + 120, viewer.ohY - viewer.ohH / 2 - 16);
    }
    // Pressing the right arrow on the last set leaves it there.
    assertEquals(4, viewer.curBRTDF);
  }
}
