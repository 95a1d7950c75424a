package com.belteza.api.data;

/**
 * The program's project manager, looked up as an OSGi service by the File menu item.
 */
public interface ProjectManagerInterface {

  /**
   * Shows the project manager window.
   */
  public void showManager();

}
