/*
 * Splits a screen height into a content area on top and a dock below it, with an actions band at
 * the bottom of the dock.
 */
package com.valbelix.inventoryworkspace;

public final class TutorialLayout {
  public static final class Regions {
    public final int contentTop;
    public final int contentBottom;
    public final int dockTop;
    public final int dockBottom;
    public final int actionsTop;

    Regions(int contentBottom, int dock, int actions) {
      contentTop = 0;
      this.contentBottom = contentBottom;
      dockTop = contentBottom;
      dockBottom = dockTop + dock;
      // The actions top never rises above the content bottom, so a dock shorter than the band
      // gives the actions the whole dock.
      actionsTop = Math.max(contentBottom, dockBottom - actions);
    }
  }

  private TutorialLayout() {}

  /**
   * Height 2000, actions 100, natural 1900 and preferred 600 give a dock from 600 to 2000, with
   * actions from 1900.
   */
  public static Regions reserve(int height, int natural, int actions, int preferred) {
    // A negative height or action band counts as zero.
    int screen = Math.max(0, height);
    int band = Math.max(0, actions);
    // At least a fifth of the screen, and at least 1, is kept above the actions, but no more than
    // natural minus the band. preferred then lets the dock grow toward natural while up to
    // preferred pixels of content remain.
    int topReserve = Math.max(1, screen / 5);
    topReserve = Math.min(topReserve, Math.max(1, natural - band));
    int dock = Math.min(screen, band + topReserve);
    int spare = Math.max(0, screen - dock);
    dock = Math.max(dock, Math.min(natural, screen - Math.min(preferred, spare)));
    dock = Math.min(screen, dock);
    return new Regions(screen - dock, dock, band);
  }
}
