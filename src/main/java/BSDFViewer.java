/*
 * Loads a BSDF XML file and draws, for a chosen incident direction, the scattered distribution on
 * a projected outgoing hemisphere, next to a clickable incident hemisphere and a colour scale. The
 * sketch runs with noLoop, so a frame is drawn only when the mouse, key or text-field handlers
 * call redraw(). draw() reads shared fields (dataformat, projection, scale settings, incident
 * patch, fronttrans) and picks one of three layouts: a 145-patch Klems basis, a 146-patch horizon
 * variant whose centre patch is split in two, or a tensor-tree mode sampled through libBSDF.
 * loadBSDFfile must run first, because it sets dataformat, ndivs, fronttrans and fileload, and
 * draw() checks these before any fill. The patch lookups turn a click into a 1-based patch number
 * from ring radius and azimuth, and fluxpercent scales the matching matrix entry for display.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.xml.XMLElement;

/**
 * Holds all viewer state as fields shared by draw(), the mouse handler and the loaders. The nested
 * button classes read mouseX and mouseY from this applet.
 */
public class BSDFViewer extends PApplet {


  /**
   * Path of the current file. getfile overwrites it on each approved choice, the open dialog
   * starts from it, and drawTTFill_b reads it to load tensor-tree data.
   */
  String filename = "No File Loaded";
  /**
   * Path of the last saved image, used as the save dialog's start location; it is null until the
   * first save.
   */
  String savefile;
  /**
   * Caption parts printed above the outgoing hemisphere. They are read from the chosen
   * WavelengthData block, or set directly by the tensor-tree branches.
   */
  String Wavelength = "";
  String Direction = "";

  /**
   * Chooses the drawing and lookup routine everywhere it is compared. loadBSDFfile sets it from
   * IncidentDataStructure or AngleBasisName, and resets it to the full Klems name when the basis
   * is not recognised.
   */
  String dataformat = "LBNL/Full Klems";
  /**
   * The Klems routines compare this with == against the literals "orthographic" and "equidistant",
   * so it must only ever be assigned one of those two literals.
   */
  String projection = "equidistant";
  PFont buttonfont, captionfont, helpfont, loadingfont;
  PImage logo;


  /**
   * overpatch is the last clicked outgoing patch. loading is 1 while the open dialog is pending,
   * so draw() shows a banner. curBRTDF is a 1-based index into the numBRTDF scattering blocks of
   * the file.
   */
  int overpatch, loading = 0, numBRTDF = 1, curBRTDF = 1;
  boolean fileload = false;
  
  
  /**
   * hemispherical is the total returned by the last fill routine. patchval is the clicked outgoing
   * value in percent; 101 or more, such as the 1000 used here, hides the cursor label.
   */
  float hemispherical = 0.0f, patchval = 1000;
  
  XMLElement xml;
  /**
   * Scattering matrix as string tokens, row-major by outgoing patch: entry (out, in) sits at index
   * (out-1)*ndivs + in-1.
   */
  String[] fronttrans;
  /**
   * Handle returned by libBSDF.Load and passed back to libBSDF.getBSDFvalue for every sample.
   */
  long myBSDFaddress;

  boolean dispNumbers = false;
  boolean scaleLog = true;
  boolean showHelp = false;

  /**
   * Colour-scale inputs: percentages in the Klems modes, raw BSDF values in tensor-tree mode.
   * scaledecades is used only on the log scale and scalemin only on the linear scale.
   */
  TextField scalemax = new TextField("100", 4);
  TextField scaledecades = new TextField("4", 1);
  TextField scalemin = new TextField("0", 4);
  /**
   * decPanel holds either scaledecades or scalemin; draw() swaps them according to scaleLog.
   */
  Panel decPanel = new Panel();

  Panel inputPanel = new Panel();
  Panel minPanel = new Panel();


  /**
   * smX/smY anchor the scale buttons and input fields; sX/sY place the vertical colour bar.
   */
  int smX = 5, smY = 134;
  int sX = 1100, sY = 100;
  /**
   * Centre x, y and size in pixels of the incident and outgoing discs. insideEllipse and the patch
   * lookups test clicks against these same values.
   */
  int ihX = 220, ihY = 480, ihW = 420, ihH = 420;
  int ohX = 750, ohY = 375, ohW = 620, ohH = 620;
  /**
   * incident is the 1-based incident patch. incidentx/y keep the last click for the tensor-tree
   * marker. inZ and outZ are +1 or -1 and choose the side of the incident and outgoing
   * hemispheres.
   */
  int incident = 1, incidentx = ihX, incidenty = ihY, outZ = 1, inZ = 1;
  /**
   * Incident unit vector for tensor-tree sampling; it starts along the normal, (0, 0, 1).
   */
  double[] invec = { 0, 0, 1 };
  /**
   * Theta and phi of invec in degrees, printed in tensor-tree mode.
   */
  float[] inangle = {0, 0};
  boolean error = false;
  String ErrMsg;


  RArrowButton RA;
  LArrowButton LA;


  TextButton loadBut, saveBut, hideBut, linearBut, logBut, equiBut, orthoBut;
  ChangeTextButton helpBut, patchBut;

  
  /**
   * Patch count of the current basis, which is also the row stride of fronttrans: 145 for the full
   * Klems basis and 146 for the horizon basis.
   */
  int ndivs = 145;



  /**
   * Runs once. It sizes the window, loads the fonts and the logo from the sketch data, and builds
   * the buttons.
   */
  public void setup() {
    size(1180, 700);
    setLayout(null);  // the scale field panels keep the bounds draw() gives them
    smooth();
    // With looping off, draw() runs only when a handler calls redraw().
    noLoop();

    //  Load fonts and logo

    buttonfont = loadFont("Candara-Bold-16.vlw");
    captionfont = loadFont("Candara-12.vlw");
    helpfont = loadFont("Noteworthy-Bold-14.vlw");
    loadingfont = loadFont("Candara-Bold-32.vlw");
    logo = loadImage("Logo.png");
    int backcolor = color(175);
    int pressedcolor = color(125);


    //  Create  Buttons

    loadBut = new TextButton(5, 5, 160, 25, backcolor, backcolor, "Load a BSDF XML file", buttonfont);
    // Buttons that should never look highlighted get the same base and highlight colour, so
    // select() does not change how they look.
    saveBut = new TextButton(5, 35, 160, 25, backcolor, backcolor, "Save Image", buttonfont);
    helpBut = new ChangeTextButton (5, 65, 145, 18, backcolor, backcolor, "Show Help", "Hide Help", captionfont);
    patchBut = new ChangeTextButton (5, 88, 145, 18, backcolor, backcolor, "Show Patch Numbers", "Hide Patch Numbers", captionfont);
    equiBut = new TextButton(5, 111, 65, 18, backcolor, pressedcolor, "Equidistant", captionfont);
    orthoBut = new TextButton(75, 111, 75, 18, backcolor, pressedcolor, "Orthographic", captionfont);
    // The radio-style buttons start out showing the defaults held in projection and scaleLog.
    equiBut.select();
    linearBut = new TextButton(smX + 75, smY, 70, 18, backcolor, pressedcolor, "Linear Scale", captionfont);
    logBut = new TextButton(smX, smY, 70, 18, backcolor, pressedcolor, "Log Scale", captionfont);
    logBut.select(); linearBut.deselect();  





    // The arrows sit 24 px above the top edge of the outgoing disc, to the left and right of its
    // caption.
    RA = new RArrowButton(ohX + 112, ohY - ohH / 2 - 24, 16, 16, backcolor, backcolor);
    LA = new LArrowButton(ohX - 128, ohY - ohH / 2 - 24, 16, 16, backcolor, backcolor);
    
  
  }

  /**
   * Repaints the whole window from shared state in this order: distribution, logo, colour bar,
   * scale fields, incident disc, buttons, grids, cursor label, then the help, loading and error
   * overlays. Later layers paint over earlier ones.
   */
  public void draw() {
    background(255);

    // get values from the text fields
    float scaleMax = PApplet.parseFloat(scalemax.getText());
    // All three field texts are parsed on every frame, so an edited value takes effect at the next
    // redraw, even for the field that is hidden.
    float scaleMin = PApplet.parseFloat(scalemin.getText());
    float scaleDecades = PApplet.parseFloat(scaledecades.getText());


    // The fill routines index fronttrans, so the outgoing hemisphere is drawn only after a load
    // has succeeded.
    if (fileload) {  // if a file has been loaded
      //    DRAW THE DISTRIBUTIONS

      if (dataformat.equals("Andy/Klems Full Horizon")) {
        hemispherical = drawKlemsHorizionFill(ohX, ohY, ohW, incident, fronttrans, scaleMin, scaleMax, scaleDecades, scaleLog);
      }   
      else if (dataformat.equals("TensorTree4")) {
        // Tensor-tree data is always shown orthographically, so this branch forces the projection
        // and the button states on every frame.
        hemispherical = drawTTFill_b(ohX, ohY,ohW, invec, outZ, fronttrans, scaleMin, scaleMax, scaleDecades, scaleLog);
        projection = "orthographic";
        orthoBut.select(); equiBut.deselect();  

        fill(0); textFont(buttonfont); 
        textAlign(LEFT, CENTER);
        // Angles are cut to one decimal by truncation: 37.46 becomes (int) 374.6 = 374, shown as
        // 37.4.
        text("Theta: " + (int)(10*inangle[0])/10.0f, ihX + 0.35f*ihW, ihY + 0.4f*ihH);
        text("Phi: " + (int)(10*inangle[1])/10.0f, ihX + 0.35f*ihW, ihY + 0.4f*ihH+20);
      
      }
      else {
        hemispherical = drawKlemsFill(ohX, ohY, ohW, incident, fronttrans, scaleMin, scaleMax, scaleDecades, scaleLog);
      }


      //    TEXT
      textAlign(CENTER, TOP);
      textFont(buttonfont, 16);
      fill(0);
      text(Wavelength + " " + Direction, ohX, ohY -ohH /2 -32);
      // hemispherical is a fraction; for example, 0.4523 is shown as 45.2%.
      text("Direct Hemispherical = " + nfc( 100*hemispherical, 1) + "%", ohX, ohY -ohH /2 -16);

      stroke(0); fill(175);
      // Each arrow appears only when a neighbouring block exists. With numBRTDF = 4 and curBRTDF =
      // 1, only the right arrow is drawn.
      if (curBRTDF > 1) LA.display();
      if (curBRTDF < numBRTDF) RA.display();
      
    }



    //    DRAW LOGO

    image(logo, 1000, 630, 170, 60);


    // draw color scale
      drawVerticalScale(sX, sY, 30, 500, scaleMin, scaleMax, scaleDecades, scaleLog);


    //    SCALE INPUT FIELDS
    stroke(0); fill(0);

    // The panels are added and given bounds again on every frame. Because setup set a null layout,
    // these setBounds calls are what position them.
    inputPanel.setLayout(new BorderLayout());
    add(inputPanel); 
    inputPanel.setBounds(smX + 104, smY + 24, 40, 22);
    inputPanel.add(scalemax);
    inputPanel.validate();
    scalemax.addActionListener(new MyActionListener() );
    textAlign(LEFT, BOTTOM);
    text("Scale Maximum:", smX + 3, smY + 45);


    decPanel.setLayout(new BorderLayout());

    add(decPanel); 
    decPanel.setBackground(Color.white);

    decPanel.setBounds(smX + 114, smY + 48, 30, 22);

    // The log scale asks for a decade count and the linear scale for a minimum. The other field is
    // removed, so the shared panel shows one field at a time.
    if (scaleLog) {
      decPanel.remove(scalemin);
      decPanel.add(scaledecades);
      scaledecades.addActionListener(new MyActionListener() );
      text("Number of Decades:", smX + 3, smY + 69);
    }  
    else { 
      decPanel.remove(scaledecades);
      add(decPanel);
      decPanel.add(scalemin);
      scalemin.addActionListener(new MyActionListener() );
      text("Scale Minimum:                      %", smX + 3, smY + 69);
    }
    decPanel.validate();


    //   DRAW INCIDENT HEMISPHERE

    if (dataformat.equals("Andy/Klems Full Horizon")) {
      // The incident disc uses the same dataformat dispatch as the fills, so both discs always
      // follow one layout.
      drawKlemsHorizionIncident(ihX, ihY, ihW, incident);
    }   else if (dataformat.equals("TensorTree4")) {
      drawTTIncident(ihX, ihY, ihW, incidentx, incidenty);
    }   else {
      drawKlemsIncident(ihX, ihY, ihW, incident);
    }


    //    BUTTONS
  
    textAlign(LEFT, CENTER);
    stroke(0);
 
    loadBut.display();
    saveBut.display();
    helpBut.display();
    equiBut.display();
    orthoBut.display();
    patchBut.display();
    linearBut.display();
    logBut.display();

    fill(175);



    fill(0); textAlign(LEFT, CENTER); 
    textFont(captionfont);
    text(filename, 175, 17);
    textAlign(CENTER, TOP);
    textFont(buttonfont);

    text("Incident Hemisphere", ihX, ihY -ihH /2 -16);

    // Tensor-tree mode draws no patch grid or numbers here; its grid comes from drawTTIncident.
    if (dataformat.equals("Andy/Klems Full Horizon")) {
      //   DRAW PATCH GRID
 
      drawKlemsHorizion(ihX, ihY, ihW);
      drawKlemsHorizion(ohX, ohY, ohW);
      if (dispNumbers) {
        drawPatchNumbersHorizion(ihX, ihY, ihW, ihH, false);
        drawPatchNumbersHorizion(ohX, ohY, ohW, ohH, true);
      }
    }   else if (!dataformat.equals("TensorTree4")) {
      drawKlems(ihX, ihY, ihW);
      drawKlems(ohX, ohY, ohW);
      if (dispNumbers) {
        drawPatchNumbers(ihX, ihY, ihW, ihH, false);
        drawPatchNumbers(ohX, ohY, ohW, ohH, true);
      }
    }
    // patchval stays at 1000 unless the last click landed on an outgoing patch, so any value from
    // 101 up means there is nothing to label.
    if (patchval < 101) {
      fill(255); textAlign(CENTER, BOTTOM);
      textFont(buttonfont);
      text( nfc(patchval, 2) + "%" , mouseX, mouseY);
    }


    if (showHelp) {
      Help();
    }

    // getfile sets loading before its dialog opens, and mousePressed clears it at the end, so this
    // banner appears in the frame requested while the chooser is pending.
    if (loading == 1) {
      textFont(loadingfont);
      fill(255, 255, 255);
      rect(ohX -80, ohY -27, 160, 40);           // white background
      fill(75, 75, 75);
      text("Loading...", ohX, ohY -20);
      println("loading");
    }

    // The flag is cleared after one display, so the error box appears only in the frame right
    // after a failed load.
    if (error) { 
      showError(ErrMsg);
      error = false;
    }
  }



  /**
   * Handles every click. Buttons are checked first. A click in the incident disc then sets the
   * incident patch or direction, the arrows step through scattering blocks, and a click in the
   * outgoing disc sets patchval. One redraw at the end shows all changes.
   */
  public void mousePressed() {


    textFont(helpfont);

    if (loadBut.pressed()) {
      // getfile returns an empty string on cancel, which keeps the current data. On success it has
      // already stored the path in filename, which is then passed on here.
      if (!getfile().equals("")) {
        loadBSDFfile(filename);
      }
    }
    
    
    if (saveBut.pressed()) {
      saveImage();
    }



    if (helpBut.pressed()) {
      showHelp = !showHelp;
    }

    if (patchBut.pressed()) {
      dispNumbers = !dispNumbers;
    }

    // The projection pair and the scale pair act as radio buttons: selecting one deselects its
    // partner.
    if (equiBut.pressed()) {
      projection = "equidistant";
      orthoBut.deselect(); equiBut.select();
    }   

    if (orthoBut.pressed()) {
      projection = "orthographic";
      orthoBut.select(); equiBut.deselect();
    }
    
    
    if (linearBut.pressed()) {
      scaleLog = false; 
      logBut.deselect(); linearBut.select();
    }
    

    if (logBut.pressed()) {
      scaleLog = true;
      logBut.select(); linearBut.deselect();
    }
    



    // Only clicks inside the incident ellipse are mapped. This also keeps the computed radius
    // below 90 degrees, so the ring search in the lookups finds a ring before it runs past the
    // edge table.
    if (insideEllipse(mouseX, mouseY, ihX, ihY, ihW, ihH)) {

      if (dataformat.equals("Andy/Klems Full Horizon")) {
        incident = whichPatchHorizion (mouseX, mouseY, ihX, ihY, ihW, ihH);
      }   
      else if (dataformat.equals("TensorTree4")) {
        // Tensor-tree mode keeps a continuous direction rather than a patch number; inZ sets the
        // sign of its z.
        invec = whichTTPatch (mouseX, mouseY, inZ, ihX, ihY, ihW, ihH);
        incidentx = mouseX; incidenty = mouseY;
        // theta = acos(z) in degrees, so a click at the centre gives z = 1 and theta 0. phi uses
        // -x to undo the x mirroring in whichTTPatch.
        inangle[0] = acos((float) invec[2]) * 180 / PI; 
        inangle[1] = atan2( (float) invec[1], -(float) invec[0]) * 180 / PI;
      }   
      else {
        incident = whichPatch (mouseX, mouseY, ihX, ihY, ihW, ihH);
      }

    }



    // cycle through multiple BRTDF's if present
    if (curBRTDF> 1 && fileload && LA.pressed()) {
      // The Klems formats re-read the file to load the block at the new curBRTDF. Tensor-tree mode
      // changes only the direction signs, because draw() samples the data again anyway.
      curBRTDF--;
      if (!dataformat.equals("TensorTree4")) 
        loadBSDFfile(filename);
      else {
        // Each of the four tensor-tree blocks fixes the incident side (inZ) and the outgoing side
        // (outZ), and moves invec's z to the incident side. For example, block 3 sets inZ = -1 and
        // outZ = 1 and makes a positive z negative.
        if (curBRTDF == 1) { Direction = "Visible Front Transmission"; inZ = 1;  outZ = -1; if ( invec[2] < 0) invec[2] = -invec[2];} // for TT bsdf
        if (curBRTDF == 2) { Direction = "Visible Front Reflection"; inZ = 1; outZ = 1; if ( invec[2] < 0) invec[2] = -invec[2];}
        if (curBRTDF == 3) { Direction = "Visible Back Transmission"; inZ = -1; outZ = 1; if ( invec[2] > 0) invec[2] = -invec[2];}
        if (curBRTDF == 4) { Direction = "Visible Back Reflection"; inZ = -1; outZ = -1; if ( invec[2] > 0) invec[2] = -invec[2];}

      }
    }

  // Forward step, with the same per-format handling as the left arrow; it runs only while curBRTDF
  // < numBRTDF.
  if (curBRTDF< numBRTDF && fileload && RA.pressed()) {
    curBRTDF++; 
    if (!dataformat.equals("TensorTree4")) 
      loadBSDFfile(filename);
    else {
        if (curBRTDF == 1) { Direction = "Visible Front Transmission"; inZ = 1;  outZ = -1; if ( invec[2] < 0) invec[2] = -invec[2];} // for TT bsdf
        if (curBRTDF == 2) { Direction = "Visible Front Reflection"; inZ = 1; outZ = 1; if ( invec[2] < 0) invec[2] = -invec[2]; }
        if (curBRTDF == 3) { Direction = "Visible Back Transmission"; inZ = -1; outZ = 1; if ( invec[2] > 0) invec[2] = -invec[2];}
        if (curBRTDF == 4) { Direction = "Visible Back Reflection"; inZ = -1; outZ = -1; if ( invec[2] > 0) invec[2] = -invec[2];}

      } 
  }


    // A click outside the outgoing disc, or a click before any load, resets patchval to the hidden
    // value of 1000.
    if (fileload && insideEllipse(mouseX, mouseY, ohX, ohY, ohW, ohH)) {

      
     if (dataformat.equals("Andy/Klems Full Horizon")) {
       overpatch =  whichPatchTransHorizion(mouseX, mouseY, ohX, ohY, ohW, ohH);
       // Reads the matrix entry at (outgoing row, incident column). With overpatch 70, incident 1
       // and ndivs 145, the index is 69*145 + 0 = 10005. fluxpercent's fraction is then multiplied
       // by 100 to give a percentage.
       patchval =  100 * fluxpercent(incident, overpatch, PApplet.parseFloat( fronttrans[  (overpatch-1)*ndivs + incident-1] ) );
     }   
     else if (dataformat.equals("TensorTree4")) {
       // Tensor-tree values are not looked up per click, so the label stays hidden.
       patchval = 1000;
     }   
     else {
       overpatch =  whichPatchTrans(mouseX, mouseY, ohX, ohY, ohW, ohH);
       patchval =  100 * fluxpercent(incident, overpatch, PApplet.parseFloat( fronttrans[  (overpatch-1)*ndivs+ incident-1] ) );
     }
      
      
      textAlign(CENTER, BOTTOM);
      textFont(buttonfont, 16);
      fill(0); stroke(0);
    }
    else patchval = 1000;

    
    // Clears the loading banner set by getfile before the single closing redraw.
    loading = 0;
    redraw();
  }




  public void keyPressed() {  // update values in text fields if the value is typed in
    if (key == ENTER || key == RETURN) {
      redraw();
    }
  }




  /**
   * Shows an open dialog limited to .xml files. It returns the chosen path, which is also stored
   * in filename, or an empty string if the dialog is closed without approval.
   */
  public String getfile() {  // Open file location

    try {
      // A look-and-feel failure is only printed; the dialog still opens with the default look.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } 
    catch (Exception e) {
      e.printStackTrace();
    }

    JFileChooser chooser = new JFileChooser(filename); 
    FileNameExtensionFilter filter = new FileNameExtensionFilter(
    ".xml", "xml");
    chooser.setAcceptAllFileFilterUsed(false);
    chooser.setFileFilter(filter);

    // Sets the loading flag and requests a frame before the modal dialog blocks.
    loading = 1;
    redraw();

    int returnVal = chooser.showOpenDialog(this);

    if (returnVal == JFileChooser.APPROVE_OPTION) {
      filename = chooser.getSelectedFile().getPath();
      return( filename );
    }
    else {
      println("Open command cancelled by user."); 
      return( "" );
    }
  }


  public void saveImage() {  // Save a screen capture chosen in a save dialog


    try { 
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } 
    catch (Exception e) {
      e.printStackTrace();
    }

    JFileChooser chooser = new JFileChooser(savefile); 
    FileNameExtensionFilter pngfilter = new FileNameExtensionFilter(
    ".png", "png");
    FileNameExtensionFilter tiffilter = new FileNameExtensionFilter(
    ".tif", "tif");
    FileNameExtensionFilter jpgfilter = new FileNameExtensionFilter(
    ".jpg", "jpg");
    chooser.setAcceptAllFileFilterUsed(false);
    // Each setFileFilter call makes that filter the current one, so .png, set last, is
    // preselected.
    chooser.setFileFilter(jpgfilter);
    chooser.setFileFilter(tiffilter);
    chooser.setFileFilter(pngfilter);


    int returnVal = chooser.showSaveDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File selectedFile = chooser.getSelectedFile();

      int pathLength = selectedFile.getPath().length();
      // The filter description doubles as the extension. A path that already ends in the chosen
      // extension is kept; otherwise the extension is appended. For example, "plot" becomes
      // "plot.png" and "plot.png" stays as it is.
      if ( selectedFile.getPath().substring(pathLength-4, pathLength).equals(chooser.getFileFilter().getDescription() ) ) {
        savefile = selectedFile.getPath();
      }
      else {
        savefile = selectedFile.getPath() + chooser.getFileFilter().getDescription();
      }  


      // Processing's save picks the image format from the extension of the file name.
      save(savefile);
    }
  
    else {
      println("Open command cancelled by user."); 
    }
  }



  /**
   * Parses the file at path. For a recognised basis it sets dataformat, ndivs, numBRTDF, the
   * caption strings and fronttrans for block curBRTDF, then marks the data as loaded. An
   * unrecognised basis sets ErrMsg, clears fileload and resets dataformat instead.
   */
  public void loadBSDFfile (String path) {




    // A parse failure returns early and leaves all previous state unchanged, including fronttrans
    // and fileload.
    try {
      xml = new XMLElement(this, path);
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
    }


    dataformat  = xml.getChild("Optical").getChild("Layer").getChild("DataDefinition").getChild("IncidentDataStructure").getContent();              
 
    // Column-structured files name their basis in AngleBasisName, which replaces the structure
    // string for the checks below.
    if (dataformat.equals("Columns")) {
       dataformat  = xml.getChild("Optical").getChild("Layer").getChild("DataDefinition").getChild("AngleBasis").getChild("AngleBasisName").getContent();
     
       
    if (dataformat.equals("LBNL/Klems Full")) {

      ndivs = 145;

      // Calls libBSDF.Free before switching to matrix data, as the tensor-tree branch also does.
      libBSDF.Free();

      fileload = true;
      // Counts the WavelengthData children of Layer; each one is a scattering block that the
      // arrows can step to.
      numBRTDF = 0;

      String[] children;
      children = xml.getChild("Optical").getChild("Layer").listChildren();
  
      for (int i = 0; i < children.length; i++) {
        if ( children[i].equals("WavelengthData") )
          numBRTDF ++;
      }

      // Keeps the block index valid when the new file has fewer blocks: curBRTDF 4 with a 2-block
      // file becomes 2.
      if (curBRTDF > numBRTDF)
        curBRTDF = numBRTDF;

      // Assumes the WavelengthData children come last in Layer. With 6 children, 4 of them blocks,
      // curBRTDF 1 maps to child 1 + 6 - 4 - 1 = 2, the first of the last four.
      XMLElement Scattering = xml.getChild("Optical").getChild("Layer").getChild(curBRTDF + children.length - numBRTDF - 1).getChild("WavelengthDataBlock").getChild("ScatteringData");
      Wavelength = xml.getChild("Optical").getChild("Layer").getChild(curBRTDF + children.length - numBRTDF - 1).getChild("Wavelength").getContent();
      Direction = xml.getChild("Optical").getChild("Layer").getChild(curBRTDF + children.length - numBRTDF - 1).getChild("WavelengthDataBlock").getChild("WavelengthDataDirection").getContent();   
      
      // Commas, spaces, newlines and tabs all act as separators, and runs of them produce no empty
      // tokens, so the tokens line up with matrix entries.
      fronttrans = splitTokens (Scattering.getContent(), ", \n\t");
      
    }


    else if (dataformat.equals("Andy/Klems Full Horizon")) {
      
      // Horizon basis: the same parsing as above, with a row stride of 146.
      ndivs = 146;

      libBSDF.Free();

      fileload = true;
      numBRTDF = 0;

      String[] children;
      children = xml.getChild("Optical").getChild("Layer").listChildren();
  
      for (int i = 0; i < children.length; i++) {
        if ( children[i].equals("WavelengthData") )
          numBRTDF ++;
      }

      if (curBRTDF > numBRTDF)
        curBRTDF = numBRTDF;

      XMLElement Scattering = xml.getChild("Optical").getChild("Layer").getChild(curBRTDF + children.length - numBRTDF - 1).getChild("WavelengthDataBlock").getChild("ScatteringData");
      Wavelength = xml.getChild("Optical").getChild("Layer").getChild(curBRTDF + children.length - numBRTDF - 1).getChild("Wavelength").getContent();
      Direction = xml.getChild("Optical").getChild("Layer").getChild(curBRTDF + children.length - numBRTDF - 1).getChild("WavelengthDataBlock").getChild("WavelengthDataDirection").getContent();   
      
      fronttrans = splitTokens (Scattering.getContent(), ", \n\t");
      
    }


    else {
     // The unrecognised-basis branches reset dataformat to the full Klems name, so draw() falls
     // back to the Klems routines while fileload is false.
     String message = "Unrecognized angle basis.";
     fileload = false;
     error = true;
     ErrMsg = message + "\n" + dataformat;
     dataformat = "LBNL/Klems Full";
    }

    }


   else if (dataformat.equals("TensorTree4")) {


            // Tensor-tree files are not parsed here. numBRTDF is fixed at four directions, and
            // drawTTFill_b reads the file through libBSDF on each frame.
            fileload = true;
            numBRTDF = 4;


            if (curBRTDF == 1) { Direction = "Visible Front Transmission"; inZ = 1;  outZ = -1; if ( invec[2] < 0) invec[2] = -invec[2];} // for TT bsdf
            if (curBRTDF == 2) { Direction = "Visible Front Reflection"; inZ = 1; outZ = 1; if ( invec[2] < 0) invec[2] = -invec[2]; }
            if (curBRTDF == 3) { Direction = "Visible Back Transmission"; inZ = -1; outZ = 1; if ( invec[2] > 0) invec[2] = -invec[2];}
            if (curBRTDF == 4) { Direction = "Visible Back Reflection"; inZ = -1; outZ = -1; if ( invec[2] > 0) invec[2] = -invec[2];}
            println("in: " + invec[2]);
            libBSDF.Free();



   }


   else {
      // draw() shows ErrMsg once through showError on the next frame.
      String message = "The BSDF must have LBNL/Klems Full angle basis (tensor tree BSDF's are not supported)";
      fileload = false;
      error = true;
      ErrMsg = "Unrecognized BSDF angle basis: " + dataformat;
      dataformat = "LBNL/Klems Full";

   }

  }


  /**
   * Tests the normalised ellipse inequality (dx/(w/2))² + (dy/(h/2))² < 1, where w/2 and h/2 are
   * integer halves. For the 420 px incident disc, a point 105 px right of centre gives 105²/210² =
   * 0.25, which is inside; points on the rim count as outside.
   */
  public boolean insideEllipse(int mx, int my, int cx, int cy, int w, int h) {
    if (sq(mx - cx)/sq(w/2) + sq(my-cy)/sq(h/2) < 1.0f)
      return true;
    else
      return false;
  }





  /**
   * Multiplies the matrix value by two per-patch factors chosen by the outgoing patch; the tables
   * used depend on dataformat.
   */
  public float fluxpercent(int incident, int patch, float value) {  // Fraction of incident flux leaving through a patch


       
    // Factors are indexed by patch-1 and are constant within each ring. The runs are 1, 8, 16, 20,
    // 24, 24, 24, 16 and 12 entries long, the ring sizes of the 145-patch layout.
    float[] fluxA = { 
      0.99810f,
      0.98106f, 0.98106f, 0.98106f, 0.98106f, 0.98106f, 0.98106f, 0.98106f, 0.98106f,
      0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f,
      0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f,
      0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f,
      0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f,
      0.86273f, 0.86273f, 0.86273f, 0.86273f,
      0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f,
      0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f,
      0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f,
      0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f,
      0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f,
      0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f,
      0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f,
      0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f,
      0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f,
      0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f,
      0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f,
      0.12941f, 0.12941f, 0.12941f, 0.12941f, 0.12941f, 0.12941f, 0.12941f, 0.12941f,
      0.12941f, 0.12941f, 0.12941f, 0.12941f
       };

    float[] fluxB = {
      0.023909f,
      0.023773f, 0.023773f, 0.023773f, 0.023773f, 0.023773f, 0.023773f, 0.023773f, 0.023773f,
      0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f,
      0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f,
      0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f,
      0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f,
      0.027381f, 0.027381f, 0.027381f, 0.027381f,
      0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f,
      0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f,
      0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f,
      0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f,
      0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f,
      0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f,
      0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f,
      0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f,
      0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f,
      0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f,
      0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f,
      0.135517f, 0.135517f, 0.135517f, 0.135517f, 0.135517f, 0.135517f, 0.135517f, 0.135517f,
      0.135517f, 0.135517f, 0.135517f, 0.135517f
       };

    // Horizon-basis tables: the first two entries cover the two centre patches and the rest follow
    // the same ring runs, 146 entries in all.
    float[] fluxC = {
      0.99810f, 0.99810f,
      0.98106f, 0.98106f, 0.98106f, 0.98106f, 0.98106f, 0.98106f, 0.98106f, 0.98106f,
      0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f,
      0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f, 0.93612f,
      0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f,
      0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f, 0.86273f,
      0.86273f, 0.86273f, 0.86273f, 0.86273f,
      0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f,
      0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f,
      0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f, 0.76313f,
      0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f,
      0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f,
      0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f, 0.64034f,
      0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f,
      0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f,
      0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f, 0.49810f,
      0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f,
      0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f, 0.34072f,
      0.12941f, 0.12941f, 0.12941f, 0.12941f, 0.12941f, 0.12941f, 0.12941f, 0.12941f,
      0.12941f, 0.12941f, 0.12941f, 0.12941f
               };

    float[] fluxD = {
      0.011955f, 0.011955f,
      0.023773f, 0.023773f, 0.023773f, 0.023773f, 0.023773f, 0.023773f, 0.023773f, 0.023773f,
      0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f,
      0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f, 0.023412f,
      0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f,
      0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f, 0.027381f,
      0.027381f, 0.027381f, 0.027381f, 0.027381f,
      0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f,
      0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f,
      0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f, 0.029333f,
      0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f,
      0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f,
      0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f, 0.034958f,
      0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f,
      0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f,
      0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f, 0.039521f,
      0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f,
      0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f, 0.064324f,
      0.135517f, 0.135517f, 0.135517f, 0.135517f, 0.135517f, 0.135517f, 0.135517f, 0.135517f,
      0.135517f, 0.135517f, 0.135517f, 0.135517f
      
      };


      
    float result;

   // For the Klems basis, patch 70 (index 69) uses 0.64034 and 0.034958. A value of 2.0 then gives
   // about 0.0448, which callers show as 4.48%. Tensor-tree mode returns 1000, the hidden-label
   // value.
   if (dataformat.equals("Andy/Klems Full Horizon")) 
       result = value * fluxD[patch-1] * fluxC[patch-1];   
   else if (dataformat.equals("TensorTree4"))   
       result = 1000;
   else
       result = value * fluxB[patch-1] * fluxA[patch-1];

    
    return result;
  }


  
   
    // what happens when you push enter in a text field
    class MyActionListener implements ActionListener {
      /**
       * Pressing Enter in a scale field triggers a redraw, and the redraw parses all three fields
       * again.
       */
      public void actionPerformed(ActionEvent e) {
        redraw();
      }
    }


    class Button {  // Base class for the clickable buttons
      int x, y, w, h;
      /**
       * tex is the label that is drawn; pressed() switches it between tex1 and tex2 as state
       * toggles.
       */
      String tex1, tex2, tex;
      /**
       * display() fills with currentcolor; select() and deselect() switch it between
       * highlightcolor and basecolor.
       */
      int basecolor, highlightcolor;
      int currentcolor;
      boolean over = false;
      boolean pressed = false; 
      boolean state = false;  
      PFont bFont;


      /**
       * When the mouse is over the button, this toggles state and the shown label, then reports
       * whether it was hit. Each subclass replaces over() with a rectangle test.
       */
      public boolean pressed() {
        if (over ())
          state = !state;
        if (state)
          tex = tex2;
        else
          tex = tex1;
        return over();
      }

      /**
       * Subclasses replace this with a bounds test on their own rectangle.
       */
      public boolean over() {
        return true; 
      }

      /**
       * The bounds are inclusive, so a click on the right or bottom edge still counts.
       */
      public boolean overRect(int x, int y, int w, int h) {
        if (mouseX >= x && mouseX <= x+w && 
          mouseY >= y && mouseY <= y+h) {
          return true;
        }  
        else { 
          return false;
        }
      }   

      /**
       * select and deselect change the look; callers use them in pairs to show which option of a
       * pair is active.
       */
      public void select() {
        state = true;
        currentcolor = highlightcolor;
      }


      public void deselect() {
        state = true;
        currentcolor = basecolor;
      }
    }


    class TextButton extends Button {  // Button with a fixed label

      /**
       * tex2 equals tex1, so toggling state never changes the label.
       */
      TextButton(int xp, int yp, int wp, int hp, int basec, int high, String te1, PFont bFon) {
        x = xp; y = yp; w = wp; h = hp;    
        basecolor = basec; highlightcolor = high; 
        currentcolor = basecolor;
        tex1 = te1; tex2 = tex1; tex = tex1;
        bFont = bFon;
      }

      /**
       * Stores the hit in over as well as returning it.
       */
      public boolean over() {
        if ( overRect(x, y, w, h) ) {
          over = true;
          return true;
        }
        else {
          over = false;
          return false;
        }
      }


      public void display() {
        stroke(0);
        fill(currentcolor);
        rect(x, y, w, h);
        fill(0); textFont(bFont); textAlign(LEFT, CENTER);
        text(tex, x + 5, y + h / 2);
      }
    } 



    class ChangeTextButton extends Button {  // Allows different button text between two states

      ChangeTextButton(int xp, int yp, int wp, int hp, int basec, int high, String te1, String te2, PFont bFon) {
        x = xp; y = yp; w = wp; h = hp;    
        basecolor = basec; highlightcolor = high; 
        currentcolor = basecolor;
        tex1 = te1; tex2 = te2; tex = tex1;
        bFont = bFon;
      }

      public boolean over() {
        if ( overRect(x, y, w, h) ) {
          over = true;
          return true;
        }
        else {
          over = false;
          return false;
        }
      }


      public void display() {
        stroke(0);
        fill(currentcolor);
        rect(x, y, w, h);
        fill(0); textFont(bFont); textAlign(LEFT, CENTER);
        text(tex, x + 5, y + h / 2);
      }
    } 


    class RectButton extends Button {  // Plain rectangular button

      RectButton(int xp, int yp, int wp, int hp, int basec, int high) {
        x = xp; y = yp; w = wp; h = hp;    
        basecolor = basec; highlightcolor = high; 
        currentcolor = basecolor;

      }

      public boolean over() {
        if ( overRect(x, y, w, h) ) {
          over = true;
          return true;
        }
        else {
          over = false;
          return false;
        }
      }


      public void display() {
        stroke(0);
        fill(currentcolor);
        rect(x, y, w, h);
      }
    } 


    class RArrowButton extends Button {  //Right Arrow button

      RArrowButton(int xp, int yp, int wp, int hp, int basec, int high) {
        x = xp; y = yp; w = wp; h = hp;    
        basecolor = basec; highlightcolor = high; 
        currentcolor = basecolor;

      }

      public boolean over() {
        if ( overRect(x, y, w, h) ) {
          over = true;
          return true;
        }
        else {
          over = false;
          return false;
        }
      }


      public void display() {
        stroke(0);
        fill(currentcolor);
        // Right-pointing triangle: flat side at x, tip at x + w at mid-height.
        triangle(x, y, x, y+h, x+w, y+h/2);
      }
    } 



    class LArrowButton extends Button {  //Left Arrow button

      LArrowButton(int xp, int yp, int wp, int hp, int basec, int high) {
        x = xp; y = yp; w = wp; h = hp;    
        basecolor = basec; highlightcolor = high; 
        currentcolor = basecolor;
      }

      public boolean over() {
        if ( overRect(x, y, w, h) ) {
          over = true;
          return true;
        }
        else {
          over = false;
          return false;
        }
      }


      public void display() {

        stroke(0);
        fill(currentcolor);
        // Mirror of the right arrow: tip at x, flat side at x + w.
        triangle(x, y+h/2, x+w, y+h, x+w, y);
      }
    } 






    //Draw Klems projected hemisphere

    public float drawKlemsFill( int x, int y, int d, int incidentPatch, String[] values, float fmin, float fmax, float decades, boolean ifscaleLog) {

      colorMode(HSB, 1.5f);        // hue-based color scale

      // Ring edges in degrees from the normal, and the patch count of each ring; the counts sum to
      // 145.
      int[] Klems = { 0, 5, 15, 25, 35, 45, 55, 65, 75, 90 };
      int[] patchnum = {   
        1, 8, 16, 20, 24, 24, 24, 16, 12  }
      ;    

      float value;
      float sum = 0;
      // n counts down from 145 because the rings are walked from the outermost (i = 8) inward.
      int n = 145;

      float da;  
      noStroke();
      // Each arc is a full pie slice from the centre, so the outer rings must be drawn first and
      // the inner rings then paint over their middles. Reversing the loop would hide every inner
      // ring.
      for (int i = 8; i >= 0; i--) {
        da = TWO_PI / patchnum[i];
        for (int j = 0; j < patchnum[i]; j++) {
          // value is a fraction of incident flux while fmax and fmin are percentages, which is why
          // the tests below use /100 and *100.
          value =  fluxpercent(incidentPatch, n, PApplet.parseFloat( fronttrans[  (n-1)*ndivs + incidentPatch-1] ) );
          // Hue 0 marks values above the scale maximum; hue 1 marks values below the bottom of the
          // scale.
          if ( value > fmax / 100.0f ) {
            fill(0, 1.25f, 1.25f);
          }
          else if (ifscaleLog) {
            if ( (value / fmax * 100 - pow(10, -decades)) < 0) {
              fill(1, 1.25f, 1.25f);
            }
            else {
              // The log hue is -log10(100·value/fmax)/decades. With fmax 100, 4 decades and value
              // 0.01, this is 2/4 = 0.5, halfway down the scale.
              fill(0 - log( 100 * value / fmax)/log(10)/decades, 1.25f, 1.25f);
            }  
          }  
          else {
            if (value < fmin / 100.0f) 
              fill(1, 1.25f, 1.25f);
            else { 
              // The linear hue falls from 1 at fmin to 0 at fmax. Value 0.5 with fmin 0 and fmax
              // 100 gives 1 - 50/100 = 0.5.
              fill( (1 - (value - fmin / 100) * 100 / (fmax - fmin)), 1.25f, 1.25f);
            }
          }
          // Slice j spans one patch width, offset by half a patch, and steps down in angle from PI
          // as j rises and n falls.
          float a = PI - da * (j+1) - da/2;
          float b = PI - da * j - da/2;

          // The orthographic diameter is sin(edge)·d and the equidistant one is edge/90·d. At the
          // 45-degree edge on the 620 px disc, that is about 438 px versus 310 px.
          if (projection == "orthographic")
            arc(x, y, sin(Klems[i + 1] * PI / 180) * d, sin(Klems[i + 1] * PI / 180) * d, a, b); 
          else if (projection == "equidistant")
            arc(x, y, Klems[i + 1]/90.0f * d, Klems[i + 1]/90.0f * d, a, b); 
          // The returned total adds fluxpercent over all 145 outgoing patches for the current
          // incident patch; draw() shows it as the hemispherical percentage.
          sum += fluxpercent(incidentPatch, n, PApplet.parseFloat( values[  (n-1)*145 + incidentPatch-1] ) );
          n--;
        }
      }

      colorMode(RGB, 255);     // back to the default color mode
      return sum ;
    }



    //Draw Klems incident hemisphere

    public void drawKlemsIncident( int x, int y, int d, int incidentPatch ) {

      int[] Klems = { 0, 5, 15, 25, 35, 45, 55, 65, 75, 90 };
      int[] patchnum = {   
        1, 8, 16, 20, 24, 24, 24, 16, 12  }
      ;    

      // Uses the same ring walk and drawing order as drawKlemsFill. Every slice is light grey
      // except the incident patch, which is filled yellow.
      int n = 145;

      float da;  
      noStroke();
      for (int i = 8; i >= 0; i--) {
        da = TWO_PI / patchnum[i];
        for (int j = 0; j <= patchnum[i] - 1; j++) {
          fill(235);
          if (n == incidentPatch) {
            fill(255, 255, 0);
        }


          // These slice angles have no PI term, unlike the outgoing fill, so the incident slices
          // lie half a turn from the outgoing ones.
          float a = -da * (j+1) - da/2;
          float b = -da * j - da/2;

          if (projection == "orthographic")
            arc(x, y, sin(Klems[i + 1] * PI / 180) * d, sin(Klems[i + 1] * PI / 180) * d, a, b); 
          else if (projection == "equidistant")
            arc(x, y, Klems[i + 1]/90.0f * d, Klems[i + 1]/90.0f * d, a, b); 

          n--;
        }
      }

    }



    // Draw the Klems patch grid

    public void drawKlems( int x, int y, int d) {
      // Draws the ring outlines and the radial patch boundaries. Fill is off, so the coloured
      // slices beneath stay visible.
      int i, j;

      stroke(0);
      strokeWeight(1);
      noFill();
      ellipseMode(CENTER);

      int[] Klems = { 0, 5, 15, 25, 35, 45, 55, 65, 75, 90 };
      int[] patchnum = {   
        1, 8, 16, 20, 24, 24, 24, 16, 12  }
      ;          


      //Draw rings of constant incidence angle

      for (i = 1; i < Klems.length; i++) {
        // Ring i uses the same diameter rule as the fills, sin(Klems[i])·d or Klems[i]/90·d, so
        // the outlines fall on the slice edges.
        if (projection == "orthographic")
          ellipse(x, y, sin(Klems[i] * PI / 180) * d, sin(Klems[i] * PI / 180) *d);
        else if (projection == "equidistant")
          ellipse(x, y, Klems[i]/90.0f * d, Klems[i]/90.0f * d);
      }


      //Draw patch boundaries between rings

      for (i = 1; i < Klems.length-1; i++) {
        // Spokes start at ring 1 because the single centre patch has no internal boundary.
        float da = TWO_PI / patchnum[i];
        for (j = 0; j < patchnum[i]; j++) {
          // The boundary angle (j-1)·da + da/2 puts the spokes half a patch off the multiples of
          // da. For the 8-patch ring, da is 45 degrees and the spokes fall at -22.5, 22.5, 67.5
          // degrees and so on.
          float a = da*(j-1) + da/2;
          float ex, ex2, ey, ey2;
          if (projection == "orthographic") {
            ex =  x + sin(Klems[i] * PI / 180) * d/2 * cos(a);
            ex2 = x + sin(Klems[i + 1] * PI / 180) * d/2 * cos(a);
            // ex already includes the centre x, while ey is only an offset, so y is added inside
            // line().
            ey =  sin(Klems[i] * PI / 180) * d/2 * sin(a);
            ey2 = sin(Klems[i + 1] * PI / 180) * d/2 * sin(a);
            line(ex, y + ey, ex2, y+ey2);
          }
          else   if (projection == "equidistant") {
            ex =  x + Klems[i]/90.0f * d/2 * cos(a);
            ex2 = x + Klems[i + 1]/90.0f * d/2 * cos(a);
            ey =  Klems[i]/90.0f * d/2 * sin(a);
            ey2 = Klems[i + 1]/90.0f * d/2 * sin(a);
            line(ex, y + ey, ex2, y+ey2);
          }
        }
      }
    }


    //Draw patch numbers

    public void drawPatchNumbers( int x, int y, int d, int h, boolean trans) {

      // trans turns the labels half a turn so the outgoing numbers follow the outgoing layout.
      float th =0;
      if (trans)
        th = PI;


      fill(0); 
      textFont(captionfont);      
      textAlign(CENTER, CENTER);
      int m = 1;

      // The label radii are ring mid-angles in degrees; the last one, 82.5, lies between 75 and
      // 90. Label m runs from 1 to 145 in ring order.
      float[] rtheta = {   
        0, 10, 20, 30, 40, 50, 60, 70, 82.5f  
          }
        ;

      int[] mtheta = {   
        1, 8, 16, 20, 24, 24, 24, 16, 12             };

      float u,v;
      
      for (int i = 0; i < rtheta.length; i++) {
        float rad = rtheta[i] / 90 *d/2;
        float da = TWO_PI / mtheta[i];
        // Orthographic labels use sin of the mid-angle. The last two rings are shifted in azimuth
        // by -2.5 and then +2.5 degrees, so th ends back at its starting offset.
        if ( projection == "orthographic") {
          rad = sin(rtheta[i] * PI / 180) *d/2;
          if (i == rtheta.length - 2) {
            th -= 2.5f * PI / 180;
          }    
          if (i == rtheta.length - 1) {
            th += 2.5f * PI / 180;
          }
        }
        for (int j = 0; j < mtheta[i]; j++) {
          // Label j sits at azimuth j·da + th; for example, on the incident disc ring 1 places
          // labels 2 to 9 at 0, 45, ..., 315 degrees.
          u = x + rad * cos(da*j + th);
          v = y + rad * sin(da*j + th);
          text(nfc(m, 0), u, v);

          m++;
        }
      }
    }




    /**
     * Maps a click to a 1-based incident patch. The radius in degrees picks the ring, j collects
     * the patch counts of the inner rings, and the azimuth picks the patch within the ring.
     */
    public int whichPatch( int mx, int my, int cx, int cy, int w, int h) {
      int j = 0;
      int theta = 0;
      int x = mx - cx;
      int y = my - cy;

      int[] rtheta = { 0, 5, 15, 25, 35, 45, 55, 65, 75, 90 };
      int[] mtheta = {   
        1, 8, 16, 20, 24, 24, 24, 16, 12  }
      ; 

      // The equidistant radius is 90 times the normalised distance. Orthographic mode takes asin
      // of that distance instead, so half the disc radius gives 45 or 30 degrees.
      float r = 90 * sqrt(sq(2.0f*x/w) + sq(2.0f*y/h) );  

      if ( projection == "orthographic")
        r = asin( sqrt(sq(2.0f*x/w) + sq(2.0f*y/h)) )*180/PI;



      // The first edge larger than r gives the ring. A click 105 px right of the incident centre
      // gives r = 45, which passes the edges 5 to 45, so j = 1+8+16+20+24 = 69 and theta = 5.
      for (int i = 1; i <= 10; i++) {
        if (r < rtheta[i] ) {
          theta = i-1;
          break;
        }
        else 
          j += mtheta[i-1];
      }

      float da = TWO_PI / mtheta[theta];

      float binwidth = da/2;   // patches are centred on their azimuth
      // Adding half a bin centres patch 1 of each ring on azimuth 0, and negative angles wrap by
      // 2π. In the example, atan2(0, 105) = 0, so phi = da/2 and floor(0.5 + 1) = 1, giving patch
      // 70.
      float phi = binwidth + atan2(y,x);
      if (phi < 0)
        phi += TWO_PI;

      int n = floor( (phi/da)+ 1 );  
      println(n+j);
      return( n + j );
    }



    /**
     * Outgoing counterpart of whichPatch, with the same radius rule and ring search.
     */
    public int whichPatchTrans( int mx, int my, int cx, int cy, int w, int h) {
      int j = 0;
      int theta = 0;
      int x = mx - cx;
      int y = my - cy;

      int[] rtheta = { 0, 5, 15, 25, 35, 45, 55, 65, 75, 90 };
      int[] mtheta = {   
        1, 8, 16, 20, 24, 24, 24, 16, 12  }
      ; 


      float r = 90 * sqrt(sq(2.0f*x/w) + sq(2.0f*y/h) );  

      if ( projection == "orthographic")
        r = asin( sqrt(sq(2.0f*x/w) + sq(2.0f*y/h)) )*180/PI;


      for (int i = 1; i <= 10; i++) {
        if (r < rtheta[i] ) {
          theta = i-1;
          break;
        }
        else 
          j += mtheta[i-1];
      }

      float da = TWO_PI / mtheta[theta];  

      // outgoing hemisphere is mirrored through the centre
      float phi = da/2 + atan2(-y,-x);
      if (phi < 0)
        phi += TWO_PI;

      // A click straight left of centre gives atan2(0, positive) = 0, so it gets the within-ring
      // number that a right-side click gets on the incident disc.
      int n = floor( (phi/da)+ 1 );    
      
      return( n + j );
    }



    // Outgoing hemisphere for the 146-patch horizon basis

    public float drawKlemsHorizionFill( int x, int y, int d, int incidentPatch, String[] values, float fmin, float fmax, float decades, boolean ifscaleLog) {

      colorMode(HSB, 1.5f);        // hue-based color scale

      // Same ring edges as the Klems basis, but with two centre patches, 146 in all.
      int[] Klems = { 0, 5, 15, 25, 35, 45, 55, 65, 75, 90 };
      int[] patchnum = {   
        2, 8, 16, 20, 24, 24, 24, 16, 12  }
      ;    

      float value;
      float sum = 0;
      // n starts at 146, matching the stride of 146 used in the index below.
      int n = 146;

      float da;  
      noStroke();
      for (int i = 8; i >= 0; i--) {
        da = TWO_PI / patchnum[i];
        for (int j = 0; j < patchnum[i]; j++) {
          value =  fluxpercent(incidentPatch, n, PApplet.parseFloat( values[  (n-1)*146 + incidentPatch-1] ) );
          if ( value > fmax / 100.0f ) {
            fill(0, 1.25f, 1.25f);
          }
          else if (ifscaleLog) {
            if ( (value / fmax * 100 - pow(10, -decades)) < 0) {
              fill(1, 1.25f, 1.25f);
            }
            else {
              fill(0 - log( 100 * value / fmax)/log(10)/decades, 1.25f, 1.25f);
            }  
          }  
          else {
            if (value < fmin / 100.0f) 
              fill(1, 1.25f, 1.25f);
            else { 
              fill( (1 - (value - fmin / 100) * 100 / (fmax - fmin)), 1.25f, 1.25f);
            }
          }

          // Slices start at angle 0 with no half-patch offset, so the two centre patches split
          // along the horizontal axis.
          float a = da*j;
          float b = da*(j+1);

          // Only the equidistant projection is drawn here; projection is not consulted.
          arc(x, y, Klems[i + 1]/90.0f * d, Klems[i + 1]/90.0f * d, a, b); 
          // The total adds the same values used for colouring, over all 146 outgoing patches.
          sum += value;
          n--;
        }
      }

      colorMode(RGB, 255);     // back to the default color mode

      return sum;
    }


    //Draw Klems incident hemisphere

    public void drawKlemsHorizionIncident( int x, int y, int d, int incidentPatch ) {

      int[] Klems = { 0, 5, 15, 25, 35, 45, 55, 65, 75, 90 };
      int[] patchnum = {   
        2, 8, 16, 20, 24, 24, 24, 16, 12  }
      ;    

      int n = 146;

      float da;  
      noStroke();
      for (int i = 8; i >= 0; i--) {
        da = TWO_PI / patchnum[i];
        for (int j = 0; j <= patchnum[i] - 1; j++) {
          fill(235);
          if (n == incidentPatch) {
            fill(255, 255, 0);
        }

          // Angles start at PI, so the incident slices are drawn half a turn from the outgoing
          // ones.
          float a = PI + da*(j);
          float b = PI + da*(j+1);

          arc(x, y, Klems[i + 1]/90.0f * d, Klems[i + 1]/90.0f * d, a, b); 
          n--;
        }
      }

    }





    // Draw the horizon basis patch grid

    public void drawKlemsHorizion( int x, int y, int d) {
      int i, j;

      stroke(0);
      strokeWeight(1);
      noFill();
      ellipseMode(CENTER);

      int[] Klems = { 0, 5, 15, 25, 35, 45, 55, 65, 75, 90 };
      int[] patchnum = {   
        2, 8, 16, 20, 24, 24, 24, 16, 12  }
      ;          


      //Draw rings of constant incidence angle

      for (i = 1; i < Klems.length; i++) {
        ellipse(x, y, Klems[i]/90.0f * d, Klems[i]/90.0f * d);
      }


      //Draw patch boundaries between rings

      for (i = 0; i < Klems.length-1; i++) {
        // Spokes start at ring 0 here, so the line between the two centre patches is drawn; with
        // an inner radius of 0 it starts at the centre.
        float da = TWO_PI / patchnum[i];
        for (j = 0; j < patchnum[i]; j++) {
          // Boundaries fall on multiples of da with no half-patch offset, matching the horizon
          // fills.
          float a = da*(j-1);
          float ex, ex2, ey, ey2;
          ex =  x + Klems[i]/90.0f * d/2 * cos(a);
          ex2 = x + Klems[i + 1]/90.0f * d/2 * cos(a);
          ey =  Klems[i]/90.0f * d/2 * sin(a);
          ey2 = Klems[i + 1]/90.0f * d/2 * sin(a);
          line(ex, y + ey, ex2, y+ey2);
        }
      }
    }




    //Draw patch numbers

    public void drawPatchNumbersHorizion( int x, int y, int d, int h, boolean trans) {

      // Incident labels start half a turn round (th = PI); outgoing labels start at 0.
      float th =PI;
      if (trans)
        th = 0;

      fill(0); 
      textFont(captionfont);
      textAlign(CENTER, CENTER);
      int m = 1;

      // The first radius is 2 rather than 0 so that the two centre labels sit apart.
      float[] rtheta = {   
        2, 10, 20, 30, 40, 50, 60, 70, 82.5f  
          }
        ;

      int[] mtheta = {   
        2, 8, 16, 20, 24, 24, 24, 16, 12             };

      float u,v;

      for (int i = 0; i < rtheta.length; i++) {
        float rad = rtheta[i] / 90 *d/2;
        // The negative step lays labels out anticlockwise on screen, and the extra da/2 centres
        // each label in its slice.
        float da = -TWO_PI / mtheta[i];
        for (int j = 0; j < mtheta[i]; j++) {
          u = x + rad * cos(da*j + da/2 + th);
          v = y + rad * sin(da*j + da/2 + th);
          text(nfc(m, 0), u, v);

          m++;
        }
      }
    }




    /**
     * Horizon version of whichPatch. It uses the equidistant radius only and no half-bin offset,
     * so patch edges fall on multiples of da measured from the left.
     */
    public int whichPatchHorizion( int mx, int my, int cx, int cy, int w, int h) {
      int j = 0;
      int theta = 0;
      int x = mx - cx;
      int y = my - cy;

      int[] rtheta = { 0, 5, 15, 25, 35, 45, 55, 65, 75, 90 };
      int[] mtheta = {   
        2, 8, 16, 20, 24, 24, 24, 16, 12  }
      ; 

      float r = 90 * sqrt(sq(2.0f*x/w) + sq(2.0f*y/h) );  

      for (int i = 1; i <= 10; i++) {
        if (r < rtheta[i] ) {
          theta = i-1;
          break;
        }
        else 
          j += mtheta[i-1];
      }

      float da = TWO_PI / mtheta[theta];


      // A click just left of centre gives phi 0 and patch 1. A click just right gives phi = PI,
      // which equals da for the centre ring, so it is patch 2.
      float phi = atan2(y,-x);
      if (phi < 0)
        phi += TWO_PI;
      int n = floor( (phi/da)+ 1 );  
      println(n+j);
      return( n + j );
    }



    /**
     * Outgoing counterpart using atan2(-y, x), measured from the right with y flipped, so a click
     * just right of centre is patch 1.
     */
    public int whichPatchTransHorizion( int mx, int my, int cx, int cy, int w, int h) {
      int j = 0;
      int theta = 0;
      int x = mx - cx;
      int y = my - cy;

      int[] rtheta = { 0, 5, 15, 25, 35, 45, 55, 65, 75, 90 };
      int[] mtheta = {   
        2, 8, 16, 20, 24, 24, 24, 16, 12  }
      ; 

      float r = 90 * sqrt(sq(2.0f*x/w) + sq(2.0f*y/h) );  

      for (int i = 1; i <= 10; i++) {
        if (r < rtheta[i] ) {
          theta = i-1;
          break;
        }
        else 
          j += mtheta[i-1];
      }

      float da = TWO_PI / mtheta[theta];

      float phi = atan2(-y,x);
      if (phi < 0)
        phi += TWO_PI;
      
      int n = floor( (phi/da)+ 1 );  
      println(n+j);
      return( n + j );
    }





    /**
     * Fills the incident disc, overlays the tensor-tree grid, and marks the last click (x1, y1)
     * with a cross and a dot.
     */
    public void drawTTIncident(int x, int y, int d, int x1, int y1) {
      fill(235);
     ellipse(x,y,d,d);

     noFill();
     drawTT(x, y, d);
     

//    MARK INCIDENT DIRECTION

      fill(255,0,0);
  
       line( x1-6, y1-6, x1+6, y1+6);
       line( x1+6, y1-6, x1-6, y1+6);
      ellipse( x1, y1, 4,4);
      

      }


      
    
      

    /**
     * Draws the square grid of [-1, 1]² bent onto the disc by ab2sc, plus concentric circles. Each
     * square ring maps to one circle, so the circles trace the images of those rings.
     */
    public void drawTT(int x, int y, int d) {
      float[] xy1 = new float[2];
      float[] xy2 = new float[2];
      float[] xy3 = new float[2];
      float[] xy4 = new float[2];
      float[] xy5 = new float[2];
     
      noFill();
    // A step of 1/32 is a power of two, so i and j stay exact in float and the % tests below reach
    // exactly zero on grid lines.
    float res = 1.0f/32.0f;

    for (float i = -1; i < 1; i += res) {
        for (float j = -1; j < 1; j += res) {
          xy1 = ab2sc( i, j);
          xy2 = ab2sc( i, j + res/2);
          xy3 = ab2sc( i, j + res);
          xy4 = ab2sc( i + res/2, j);
          xy5 = ab2sc( i + res, j);

          // Lines of constant j are drawn only in the left and right quarters of the square, where
          // |i| dominates, and lines of constant i only in the top and bottom quarters. Each
          // segment passes through its midpoint so that it bends with the mapping.
          if (i >= j && i >= -j || -i > j &&  -i > -j) {
            // Multiples of 0.125 (every 4th line) are drawn black, multiples of 0.0625 half-dark,
            // and the rest faint.
            if (j % (0.125f) == 0)
              stroke(0);
            else if (j % (0.0625f) == 0)
              stroke(0,120);
            else
              stroke(0,30);
            line(x + xy1[0] * d/2, y + xy1[1] * d/2, x + xy4[0] * d/2, y + xy4[1] * d/2); 
            line(x + xy4[0] * d/2, y + xy4[1] * d/2, x + xy5[0] * d/2, y + xy5[1] * d/2);
          }
          if (j >= i && j >= -i || -j > i &&  -j > -i) {
            if (i % 0.125f == 0)
              stroke(0);
            else if (i % 0.0625f == 0)
              stroke(0,120);
            else
              stroke(0,30);
            line(x + xy1[0] * d/2, y + xy1[1] * d/2, x + xy2[0] * d/2, y + xy2[1] * d/2); 
            line(x + xy2[0] * d/2, y + xy2[1] * d/2, x + xy3[0] * d/2, y + xy3[1] * d/2);
          }

        }
      }
      
       // Draws circles at every radius step from 1 down, shaded by the same 0.125 / 0.0625 rule.
       for (float i = 1.0f; i > 0; i -= res) {
        if (i % (0.125f) == 0)
              stroke(0);
            else if (i % (0.0625f) == 0)
              stroke(0,120);
            else
              stroke(0,30);
        ellipse(x, y, d*i,d*i);
      }
      stroke(0);

        
        }
   
    /**
     * Turns a click into a unit direction. The offsets from the centre are divided by w/2 and
     * negated, so clicks right of or below centre give negative x and y; z = rz·sqrt(1 - x² - y²)
     * lies on the side chosen by rz. A click at the centre gives (0, 0, rz); the caller first
     * checks insideEllipse.
     */
    public double[] whichTTPatch( int mx, int my, int rz, int cx, int cy, int w, int h) {
       int r = w/2;
       float x = 1.0f*(cx-mx)/r;
       float y = 1.0f*(cy-my)/r;
       double z = rz*sqrt(1 - x*x - y*y);
       double[] xyz = {x,y,z};       
       return(xyz);

    }
      
      
      
     /**
      * Klems ring lookup with a half-bin offset and the angle atan2(-y, x), returning a 1-based
      * patch number counted the same way as in whichPatch.
      */
     public int whichPatchTransTT( int mx, int my, int cx, int cy, int w, int h) {
    
      int j = 0;
      int theta = 0;
      int x = mx - cx;
      int y = my - cy;

      int[] rtheta = { 0, 5, 15, 25, 35, 45, 55, 65, 75, 90 };
      int[] mtheta = {   
        1, 8, 16, 20, 24, 24, 24, 16, 12  }
      ; 


      float r = 90 * sqrt(sq(2.0f*x/w) + sq(2.0f*y/h) );  


      for (int i = 1; i <= 10; i++) {
        if (r < rtheta[i] ) {
          theta = i-1;
          break;
        }
        else 
          j += mtheta[i-1];
      }


      float da = TWO_PI / mtheta[theta]; 


      float phi = da/2 + atan2(-y,x);
      if (phi < 0)
        phi += TWO_PI;

      int n = floor( (phi/da)+ 1 );    
       return( n + j );
} 


    /**
     * Square-to-disc mapping. The larger of |x| and |y| becomes the radius, and their ratio sets
     * the angle within a quarter spanning π/2. ab2sc(1, 0) gives (1, 0), and ab2sc(0.5, 0.5) gives
     * radius 0.5 at π/4, about (0.354, 0.354). At (0, 0) no branch matches, so r stays 0 and no
     * division happens.
     */
    public float[] ab2sc( float x, float y) {
      float[] sc = new float[2];
      float r = 0;
      float theta = 0;

      if (x >= y && x > -y) {
        r = x; theta = (PI/4) * y/x;
      }
      else if (y > x && y >= -x) {
        r = y; theta = (PI/4) * (2- x/y);
      }
      else if (-x > y && -x >= -y) {
        r = -x; theta = (PI/4) * (4 + y/x);
      }
      else if (-y > -x && -y >= x) {
        r = -y; theta = (PI/4) * (6 - x/y);
      }

      sc[0] = r*cos(theta);
      sc[1] = r*sin(theta);

      return(sc);
    }

   
      /**
       * Uses the same branches as ab2sc, but treats the radius as sin(theta): it returns theta =
       * asin(s) and phi = t in radians. For example, (0.5, 0) gives theta = π/6 (30 degrees) and
       * phi 0, matching the orthographic display.
       */
      public double[] ab2tp( double[] xy) {
      double x = xy[0]; 
      double y = xy[1];
      double[] tp  = new double[2];
      double s = 0; 
      double t = 0;

      if (x >= y && x > -y) {
        s = x; t = (PI/4) * y/x;
      }
      else if (y > x && y >= -x) {
        s = y; t = (PI/4) * (2- x/y);
      }
      else if (-x > y && -x >= -y) {
        s = -x; t = (PI/4) * (4 + y/x);
      }
      else if (-y > -x && -y >= x) {
        s = -y; t = (PI/4) * (6 - x/y);
      }

      tp[0] = Math.asin(s);
      tp[1] = t;

      return(tp);
    }


    /**
     * Returns a new two-element array holding tp's two values.
     */
    public float[] tp2sc( float[] tp) {
      float[] ab = new float[2];
      ab[0] = tp[0];
      ab[1] = tp[1];
      return(ab);
    }


    // Draw tensor tree outgoing hemisphere; equal neighbouring cells are merged into larger quads

    public float drawTTFill_b( int x, int y, int d, double[] inDir, int zSign, String[] values, float fmin, float fmax, float decades, boolean ifscaleLog) {

      colorMode(HSB, 1.5f);
      stroke(0);
      // 64 cells per side gives 4096 cells. vx and vy hold up to 4 × 65 = 260 outline points, the
      // size of the largest merged block.
      int n = 64;
      int cells = 4096;
      double sum = 0;
      double[] bsdf = new double[cells];
      double[] corner;
      double[] vx = new double[260];
      double[] vy = new double[260];

      // libBSDF.Load is called with filename on every draw, and its handle is used for all the
      // samples below.
      myBSDFaddress = libBSDF.Load(filename);
      println("\nin:   " + inDir[0] + "  " + inDir[1] + " " + inDir[2]);

      // sample the BSDF at every cell of the Hilbert-ordered grid
      for (int k = 0; k < cells; k++) {
        // hv2ab gives the centre of cell k in Hilbert order within [-1, 1]², and ab2tp turns it
        // into theta and phi. The outgoing vector negates x and puts z on the side chosen by
        // zSign.
        double[] tp = ab2tp(hv2ab(k, n));
        double ox = -Math.cos(tp[1]) * Math.sin(tp[0]);
        double oy = Math.sin(tp[1]) * Math.sin(tp[0]);
        double oz = zSign * Math.sqrt(1.0 - ox * ox - oy * oy);
        bsdf[k] = libBSDF.getBSDFvalue(inDir, new double[] {ox, oy, oz}, myBSDFaddress);
      }

      // The second pass merges runs of equal values. An aligned run of 4^m consecutive Hilbert
      // indices covers a 2^m × 2^m square, so blocks of 4096, 1024, 256, 64, 16 and 4 cells are
      // tried from largest to smallest.
      for (int k = 0; k < cells; k++) {
        // side is the number of outline points per edge, one more than the cells per side: 2 for
        // one cell, 3 for a 2×2 block, up to 65 for the whole grid.
        int side = 2;
        double[] ab = hv2ab(k, n);
        double amax;
        double amin = amax = ab[0];
        double bmax;
        double bmin = bmax = ab[1];

        if (k % 4096 == 0) {
          int differs = 0;
          for (int m = 0; m < 4096; m++) {
            if (bsdf[k] != bsdf[k + m])
              differs = 1;
          }
          if (differs == 0) {
            side = 65;
            // corner is a cell in the block whose centre, together with ab, gives the block's
            // minimum and maximum in a and b.
            corner = hv2ab(k + 2730, n);
            if (ab[0] < corner[0]) { amin = ab[0]; amax = corner[0]; }
            else { amin = corner[0]; amax = ab[0]; }
            if (ab[1] < corner[1]) { bmin = ab[1]; bmax = corner[1]; }
            else { bmin = corner[1]; bmax = ab[1]; }
            // Jumping to the block's last index lets the loop's k++ land on the next block. That
            // index is not a multiple of any smaller block size, so no smaller merge applies in
            // the same pass.
            k += 4095;
          }
        }
        if (k % 1024 == 0) {
          int differs = 0;
          for (int m = 0; m < 1024; m++) {
            if (bsdf[k] != bsdf[k + m])
              differs = 1;
          }
          if (differs == 0) {
            side = 33;
            corner = hv2ab(k + 682, n);
            if (ab[0] < corner[0]) { amin = ab[0]; amax = corner[0]; }
            else { amin = corner[0]; amax = ab[0]; }
            if (ab[1] < corner[1]) { bmin = ab[1]; bmax = corner[1]; }
            else { bmin = corner[1]; bmax = ab[1]; }
            k += 1023;
          }
        }
        if (k % 256 == 0) {
          int differs = 0;
          for (int m = 0; m < 256; m++) {
            if (bsdf[k] != bsdf[k + m])
              differs = 1;
          }
          if (differs == 0) {
            side = 17;
            corner = hv2ab(k + 170, n);
            if (ab[0] < corner[0]) { amin = ab[0]; amax = corner[0]; }
            else { amin = corner[0]; amax = ab[0]; }
            if (ab[1] < corner[1]) { bmin = ab[1]; bmax = corner[1]; }
            else { bmin = corner[1]; bmax = ab[1]; }
            k += 255;
          }
        }
        if (k % 64 == 0) {
          int differs = 0;
          for (int m = 0; m < 64; m++) {
            if (bsdf[k] != bsdf[k + m])
              differs = 1;
          }
          if (differs == 0) {
            side = 9;
            corner = hv2ab(k + 42, n);
            if (ab[0] < corner[0]) { amin = ab[0]; amax = corner[0]; }
            else { amin = corner[0]; amax = ab[0]; }
            if (ab[1] < corner[1]) { bmin = ab[1]; bmax = corner[1]; }
            else { bmin = corner[1]; bmax = ab[1]; }
            k += 63;
          }
        }
        if (k % 16 == 0) {
          int differs = 0;
          for (int m = 0; m < 16; m++) {
            if (bsdf[k] != bsdf[k + m])
              differs = 1;
          }
          if (differs == 0) {
            side = 5;
            corner = hv2ab(k + 10, n);
            if (ab[0] < corner[0]) { amin = ab[0]; amax = corner[0]; }
            else { amin = corner[0]; amax = ab[0]; }
            if (ab[1] < corner[1]) { bmin = ab[1]; bmax = corner[1]; }
            else { bmin = corner[1]; bmax = ab[1]; }
            k += 15;
          }
        }
        if (k % 4 == 0) {
          int differs = 0;
          for (int m = 0; m < 4; m++) {
            if (bsdf[k] != bsdf[k + m])
              differs = 1;
          }
          if (differs == 0) {
            side = 3;
            // In a 2×2 block, hv2ab puts index k at one corner and k + 2 diagonally opposite,
            // (0,0) and (1,1) when k = 0, so the pair spans the block.
            corner = hv2ab(k + 2, n);
            if (ab[0] < corner[0]) { amin = ab[0]; amax = corner[0]; }
            else { amin = corner[0]; amax = ab[0]; }
            if (ab[1] < corner[1]) { bmin = ab[1]; bmax = corner[1]; }
            else { bmin = corner[1]; bmax = ab[1]; }
            k += 3;
          }
        }

        double hue;
        // Uses the same hue rules as the Klems fills, but compares the raw BSDF values with fmax
        // and fmin, with no percent conversion.
        if (bsdf[k] > fmax) {
          hue = 0.0;
        }
        else if (ifscaleLog) {
          if (bsdf[k] / fmax - pow(10, -decades) < 0)
            hue = 1.0;
          else
            hue = 0.0 - Math.log(bsdf[k] / fmax) / Math.log(10.0) / decades;
        }
        else if (bsdf[k] < fmin) {
          hue = 1.0;
        }
        else {
          hue = 1.0 - (bsdf[k] - fmin) / (fmax - fmin);
        }
        fill((float) hue, 1.25f, 1.25f);

        // outline of the (possibly merged) cell, walked side by side
        for (int m = 0; m < side; m++) {
          // The edges are walked in order: bottom (a rising), right (b rising), top (a falling),
          // left (b falling). 2/n is one cell width, and ±1/n moves from cell centres to cell
          // edges. Splitting each edge into side points lets the outline curve after ab2sc.
          vx[m] = amin + m * 2.0f / n - 1.0f / n;
          vx[m + side] = amax + 1.0f / n;
          vx[m + side * 2] = amax - m * 2.0f / n + 1.0f / n;
          vx[m + side * 3] = amin - 1.0f / n;
          vy[m] = bmin - 1.0f / n;
          vy[m + side * 1] = bmin + m * 2.0f / n - 1.0f / n;
          vy[m + side * 2] = bmax + 1.0f / n;
          vy[m + side * 3] = bmax - m * 2.0f / n + 1.0f / n;
        }

        beginShape();
        for (int m = 0; m < side * 4; m++) {
          float[] sc = ab2sc((float) vx[m], (float) vy[m]);
          // y is subtracted so that positive b points up on screen.
          vertex(d * sc[0] / 2 + x, y - d * sc[1] / 2);
        }
        endShape(CLOSE);

        // Each drawn cell or block adds π/cells times its cell count (side-1)² times its value.
        // For example, a 2×2 block of value 0.2 adds π/4096·4·0.2 ≈ 0.000614.
        sum += PI / cells * (side - 1) * (side - 1) * bsdf[k];
      }
      return (float) sum;
    }


    /**
     * Converts Hilbert index d to cell (x, y) on an n×n grid, n a power of two, and returns the
     * cell centre scaled to [-1, 1]. Index 0 with n = 64 gives 0.5/32 - 1 = -0.984375 for both
     * coordinates.
     */
    public double[] hv2ab( int d, int n) {
      int rx, ry, lx, r;
      int x = 0;
      int y = 0;

      // Each level takes two bits of d. rx and ry pick the quadrant, the partial coordinates are
      // flipped and swapped when ry is 0, x and y are offset by r, and d then drops those two
      // bits.
      for ( r = 1; r < n; r*= 2) {
        rx = 1 & (d/2);
        ry = 1 & (d^rx);

        if (ry == 0) {
          if (rx == 1) {
            x = r-1-x; 
            y = r-1-y;
          }
          lx = x; 
          x = y; 
          y = lx;
        }
        x += r*rx;
        y += r*ry;

     
    d = d / 4;
  }
  double[] ind = new double[2];
  ind[0] = (x+.5f)/(n/2) - 1.0f;
  ind[1] = (y+.5f)/(n/2) - 1.0f;
  return(ind);
}


    /**
     * Horizontal colour bar whose hue runs from 1 at the left to 0 at the right, with eleven
     * labelled ticks.
     */
    public void drawHorizontalScale(int x, int y, int w, int h, float min, float max, float decades, boolean ifscaleLog ) {
 
      colorMode(HSB, 1.5f);        // hue-based color scale
      noStroke();
      int i;
      for (i = 0; i <= w; i++) {
        fill(1 - 1.0f*i/w, 1.25f, 1.25f);

        rect( i + x, y, 1, h-20);
      }

      colorMode(RGB,255);
      fill(0); stroke(0);
      textFont(buttonfont);
      textAlign(CENTER, BOTTOM);
      text("Percent of incident flux exiting via patch", x + w/2, y);
      textFont(captionfont);
      float f;
      // The bound 1.1 keeps the tick near f = 1, even though repeated float additions of 0.1 drift
      // slightly from 1.0.
      for (f = 0.0f; f <= 1.1f; f+=0.1f) {
        if ( ifscaleLog ) { 
          // Log labels run from max·10^-decades at f = 0 to max at f = 1; with max 100 and 4
          // decades, f = 0.5 is labelled 1%.
          text( nfc(  pow(10, (f-1) * decades)* max, 4).substring(0,5) + "%", f*w + x, y + h );
        }  
        else {
          text(  nfc(min + (max - min) * f,4).substring(0,4) + "%", f*w + x, y + h );
        }
        line (f*w + x, y, f*w + x, y + h-21);
      }
    }

    /**
     * Vertical colour bar with hue 0 at the top, the maximum, down to hue 1 at the bottom. Labels
     * sit at y + h·(1 - f), so f = 1 is at the top; the label rules match the horizontal bar.
     */
    public void drawVerticalScale(int x, int y, int w, int h, float min, float max, float decades, boolean ifscaleLog ) {
 
      colorMode(HSB, 1.5f);        // hue-based color scale
      noStroke();
      int i;
      for (i = 0; i <= h; i++) {
        fill(1.0f*i/h, 1.25f, 1.25f);
        rect( x, y + i, w, 1);
      }

      colorMode(RGB,255);
      fill(0); stroke(0);
      textFont(buttonfont);
      textAlign(CENTER, BOTTOM);
      // Rotating by -90 degrees swaps the axes, so the title is placed at (-y - h/2, x) to centre
      // it along the bar. The matching rotate(90) restores the frame for the labels.
      rotate(radians(-90));
      if (dataformat.equals("TensorTree4"))
         text( "BSDF Value", -y-h/2, x);
      else
        text("Percent of Incident Flux Exiting Patch", -y-h/2, x);
        
      rotate( radians (90));     
         
      textFont(captionfont);
      textAlign(LEFT, CENTER);
      float f;
      for (f = 0.0f; f <= 1.1f; f+=0.1f) {
        if ( ifscaleLog ) { 
          text(  nfc(  pow(10, (f-1) * decades)* max, 4).substring(0,5), w + x + 3, y + h*(1 - f));
        }  
        else {
          text(  nfc(min + (max - min) * f,4).substring(0,4),w + x+3, y + h*(1- f) );
        }
        // The tick heights f·h, counted from the top, cover the same eleven positions as the
        // labels.
        line (x, f*h + y, x + w-1, f*h + y);
      }
    }




    /**
     * Prints the message, draws it in a white box, then pauses for one second through delay.
     */
    public void showError(String err) {
      println(err);

      textFont(buttonfont);
      textLeading(18);

      fill(255, 255, 255);
      rect(250, 200, 500, 200);  
      fill(0); 
      stroke(0);
      textAlign(LEFT, TOP);
      text(err, 300, 250);

      delay(1000);
    }


    /**
     * Draws red help text, boxes and arrows over the current frame. draw() calls it before the
     * loading and error overlays. It also draws both arrow buttons, even one draw() would hide.
     */
    public void Help() {

      textFont(helpfont);
      textLeading(18);

      fill(255, 255, 255);
      // White boxes go behind the two hemisphere notes and the logo note, placed relative to the
      // disc centres.
      rect( ihX-ihW/4 - 6, ihY - ihH*1/3 - 6, 230, 62);  
      rect( PApplet.parseInt(ohX - ohW*0.3f) - 6, PApplet.parseInt(ohY - ohH*0.3f)-6, 260, 62);  
      rect( 795, 635, 165, 42);

      fill(255, 0, 0); 
      stroke(255, 0, 0);
      strokeWeight(3);



      textAlign(LEFT, TOP); 
      text("Click in this hemisphere to change the\nincident direction. The yellow patch\nindicates the current incident patch.", ihX-ihW/4, ihY-ihH*1/3);
      text("The outgoing (reflectance/transmittance)\ndistribution is shown in this hemisphere.\nClick on a patch to see its numerical value.", PApplet.parseInt(ohX - ohW*0.3f), PApplet.parseInt(ohY - ohH*0.3f));
      text("BSDF Viewer version 1.3\nMade by these folks", 800, 640);

      arrow (930, 668, 1000, 680);
      arrow (PApplet.parseInt(ohX + ohW*0.28f), ohY -ohH /2 -40,   ohX + 132, ohY -ohH /2 -20);
      arrow (PApplet.parseInt(ohX + ohW*0.28f), ohY -ohH /2 -40,   ohX - 108, ohY -ohH /2 -20);
      text("Click the arrows to cycle through\nreflectance/transmission, front/back,\nand Visible/NIR data in the BSDF", PApplet.parseInt( ohX + ohW*0.28f + 5) , ohY -ohH /2 -47);

      strokeWeight(3);
      arrow(220, 40, 170, 20);
      textAlign(LEFT, TOP);
      text("Click to load a BSDF file.  The file must be LBNL Window xml\nformat and must have the LBNL/Klems Full angle basis.", 225, 33);
      textAlign(LEFT, CENTER);
      arrow(220, 85, 170, 55);
      text("Save an image screen capture of this window.", 225, 85);
      arrow(220, 112, 155, 96);
      text("Display patch numbers on the projected hemispheres.", 225, 112);
      arrow(220, 138, 155, 119);
      text("Select the type of projection", 225, 138);

      arrow(220, 163, 155, 142);
      text("Change between linear and log scales.", 225, 163);
      arrow(220, 190, 155, 171);
      arrow(220, 190, 155, 191);
      text("Adjust the color scale extents.", 225, 190);

      strokeWeight(1); 

      RA.display();
      LA.display();

      }
      

    /**
     * Draws a line and a two-stroke head at (x2, y2). The rotation turns local +y to the direction
     * from (x1, y1) to (x2, y2), so the strokes to (±8, -8) trail back from the tip.
     */
    public void arrow( int x1, int y1, int x2, int y2) {
      line(x1, y1, x2, y2);
      pushMatrix();
      translate(x2, y2);
      rotate(atan2(x1-x2,y2-y1));
      line(0, 0, -8, -8);
      line(0, 0, 8, -8);
      popMatrix();
    }






    /**
     * Starts the sketch through PApplet.main with a white background; the class-name argument must
     * match this class.
     */
    public static void main(String[] args) {
      PApplet.main(new String[] {  "--bgcolor=#FFFFFF",  "BSDFViewer" }
      );
    }
  }
