// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.livecycle.formsservice.client;

public class ActivityGuideRenderSpec {

  private boolean cb;
  private boolean guideRSL;
  private boolean guidePDF;
  private boolean guideAccessible;
  private boolean guideSubmitAll;
  private boolean injectFormBridge;

  public void setCB(boolean cb) {
    this.cb = cb;
  }

  public void setGuideRSL(boolean guideRSL) {
    this.guideRSL = guideRSL;
  }

  public void setGuidePDF(boolean guidePDF) {
    this.guidePDF = guidePDF;
  }

  public void setGuideAccessible(boolean guideAccessible) {
    this.guideAccessible = guideAccessible;
  }

  public void setGuideSubmitAll(boolean guideSubmitAll) {
    this.guideSubmitAll = guideSubmitAll;
  }

  public void setInjectFormBridge(boolean injectFormBridge) {
    this.injectFormBridge = injectFormBridge;
  }

  @Override
  public String toString() {
    return "ActivityGuideRenderSpec[CB=" + cb + ",guideRSL=" + guideRSL + ",guidePDF=" + guidePDF
        + ",guideAccessible=" + guideAccessible + ",guideSubmitAll=" + guideSubmitAll
        + ",injectFormBridge=" + injectFormBridge + "]";
  }
}
