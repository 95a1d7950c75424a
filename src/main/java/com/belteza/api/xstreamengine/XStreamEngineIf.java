/*
 * Declares the functions of the native engine library for JNA. XStreamEngineBridge loads the
 * library against this interface, and JNA binds each method to the native symbol with exactly the
 * same name, so renaming a method here breaks its binding when it is called. Text goes as WString
 * for wide-character strings or as String for narrow ones, and each choice has to match the native
 * signature. Primitive arrays are passed as raw pointers with no length, and values the native
 * code writes into them are copied back, so callers must size output arrays before each call.
 */
package com.belteza.api.xstreamengine;

import com.sun.jna.Library;
import com.sun.jna.WString;

/**
 * This is the interface between the Java API and the XStream Engine.
 */
public interface XStreamEngineIf extends Library {

    // Load Cloud
    int loadPointCloudFile(WString file, boolean buildTree);
    int loadPointCloudURL(WString url);

    // Account Functions
    long getZappchaStorage();
    long getZappchaStorageLimit();
    int getZappchaTier();
    int loginZappcha(WString user, WString pwd, int persist);
    int dinkeyCheck();
    /**
     * The native return is a wide-character pointer that JNA wraps as a WString; call toString to
     * get the Java text.
     */
    WString listZappchaFiles();
    void uploadZappchaFile(WString file);
    void abortZappchaUpload();
    float getZappchaUploadProgress();

    // Cloud Settings
    void bakeColours(int id, double value0, double value1, double value2, double value3, double value4, double value5,
                     double value6, double value7, double value8, double value9, double value10, double value11,
                     double value12, double value13, double value14, double value15, double value16, boolean fill);
    void closePointCloud(int id);
    /**
     * By default JNA passes each Java boolean as a native 32-bit int holding 0 or 1, so the native
     * parameters for these flags have to be int-sized.
     */
    void setEnabled(int id, boolean enabled);
    void setMask(int id, boolean mask);
    
    // Render Settings
    void unregisterWindow(int win);
    /**
     * pivot, target and up travel as bare pointers, so each must hold at least as many doubles as
     * the native code reads from it.
     */
    void setCamera(int win, double[] pivot, double[] target, double[] up, double angle, int size, boolean batch, boolean zoom);
    void setRenderCamera(int type, double[] cent, double[] dir, int[] viewport, int[] eye, int batch, float[] nfbg, boolean calc);
    void setupVectorRender(float thick);
    void vectoriseDisplay(boolean vect);
    int getVectorLineCount();
    int getVectorLineSize(int id);
    /**
     * out is filled through a raw pointer with no bound passed, so it must already be long enough
     * for everything the native code writes for that id.
     */
    void getVectorLine(int id, int[] out);
    void render();
    void reset();
    
    // Engine
    int initEngine(String compName);
    void shutdownEngine();
    boolean setActiveEngine(int id);
    
    // Point Cloud Settings
    void setPointCloudProperties(int cloud, int sourceMode, float pointSize, float scale, int sizeMode, boolean useMax, float minSizeW,
            float maxSizeW, float minSizeS, float maxSizeS,
            float shapeSize, int shape, boolean outline, boolean noZTest, float r, float g, float b, float shapeAlpha, boolean list,
            float extraValue1, float extraValue2, float extraValue3, float extraValue4);
    void setPointCloudPosition(int cloud, double[] pos);
    int doPointCloudCollision(int type, int cloud, int option, double[] ret);
    int doMeshCollision(int cloud, int collision, double[] origin, double[] dir, int octreeBoxSize, double[] storage);
    
    void classifyPointsByDistance(double[] origin, int mode, double[] minmax, double maxPoints);
    void abortPointsByDistance();
    /**
     * The file path goes as a wide string but comp as a narrow String in the platform encoding, so
     * characters outside that encoding may not reach the native side intact.
     */
    boolean createVPC(WString file, double[] pos, long octreeBoxSize, String comp, int classCount, float classSize);
    void cancelVPC();
    void indexVPC(double cellSize, double spare, double band);
    /**
     * A Java long maps to a 64-bit native integer, so the native return type must be 64 bits wide
     * on every platform.
     */
    long getVPCProgress(int mode);
    
    // VPC
    boolean addPoints(double[] pos, byte[] col, float[] inten, int size);
    
    void getBoundingBox(int cloud, double[] box);
    long getPointCount(int cloud);
    
    void activateClipBox(double[] position, float[] size, int mode);
    
    void activateShader(double[] origin, double[] direction, float value1, float value2, float value3, int mode,
            boolean enabled, float[] colours1, float[] colours2, float[] colours3);
    
    void selectPointsByVolume(double[] volume, int mode, boolean add, boolean invert);
    void selectPointsByScreen(double[] centre, double[] direction, int[] viewport, int[] points, int count,
            boolean add, boolean invert);
    long getSelectedPointsCount();
    
    /**
     * The native code writes into positions, colours and intensities through bare pointers, so
     * each array must be large enough for the count requested.
     */
    void getSelectedPoints(double[] positions, byte[] colours, float[] intensities, long start, long count);
    void selectAllPoints();
    void clearSelectedPoints();
    void invertSelectedPoints();
    
    void getTreeStructure(int cloud, byte[] out);
    int getNodePoints(double[] positions, byte[] colours, int cloud, int node, boolean flag);
    
    void setHideSelectedPoints(int cloud, boolean hide);
    int findClosestPoint(double[] centre, double[] direction, int[] viewport, int x,
            int y, double[] position, byte[] colour);
    
    int getWindowPointCount(int window);
    void deleteSelectedPoints();
    void restorePointCloud(int cloud);
    
    void activateMatch(boolean enabled, boolean flag, byte[] colour, float value1, float value2);
    void setLasClassifications(byte[] classifications);
    void setLasValueOnSelectedPoints(byte value);
    void activateColourProcess(byte[] data, int mode, int value);
    void activateLuminanceProcess(int value, boolean enabled);
    
    void undo();
    void redo();
    void startHistoryRecording(WString name, int history);
    boolean stopHistoryRecording();
    void clearHistory();
    void savePPMImage(WString file);
    
    int getVersion(int cloud);
    long getReserved(int cloud);
    boolean isProtected(int cloud);
    boolean headerChanged(int cloud);
    void getOrigin(int cloud, double[] ret);
    
    boolean setProtection(int cloud, long value1, long value2, long value3);
    long getNodeCount(int cloud);
    void setScale(int cloud, double scale);
    void exportVoxelModel(int id, int tree, double size, WString file, boolean flag, double value);
    float getVoxelProgress();
    
    // #### - SPLAT Functions
    int LoadSplat(WString log, int gpuIndex);
    /**
     * These capitalised names must stay as they are, because JNA looks each symbol up by the exact
     * method name and changing their case would leave them unbound.
     */
    void CloseSplat(int id);
    void RenderSplat(int id, double[] eye, double[] lookat, double[] up,
                         int[] viewport, double fov, double useAA, boolean AAjitter);
    
    void GetSplatBoundingBox(int id, double[] bbox);
    /**
     * raw is a narrow String converted in the platform's default encoding, unlike the WString
     * paths used by LoadSplat and SaveSplat.
     */
    int OpenGaussianFile(String raw, int count);
    void CloseGaussianFile();
    void ReadGaussianData(int splats, int offset, double[] out, float[] selection);
    void SaveSplat(WString splat, float[] opt, int size, boolean editedData);
    
    //#### - Utilities
    int getCredits();
    
    int ProcessImageDataAI(byte[] rgbIn, int eye, byte[] rgbOut, int lookat,
            byte[] overrideColours, int up, int countVer);
    
    int CameraPathAI(byte[] lookat, int override, byte[] points, int up, byte[] bones);

}
