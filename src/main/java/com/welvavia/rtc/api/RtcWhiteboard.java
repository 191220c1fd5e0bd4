package com.welvavia.rtc.api;

import java.util.List;

/**
 * This class provides a set of APIs that you can use to work with RTC whiteboard.
 * An RtcWhiteboard object is obtained from the RtcEngine instance.
 * You should maintain the lifecycle of an RtcWhiteboard object like a regular java object.
 */
public interface RtcWhiteboard {
    /**
     * Callbacks for whiteboard events.
     * Register an instance with {@link RtcWhiteboard#setCallback(Callback)}.
     */
    interface Callback {
        /**
         * An event reported when the current whiteboard object's synchronization status completes.
         */
        default void onStatusSynced(){};
        /**
         * Reports the whiteboard page number changed.
         * To get the total page number, use {@link RtcWhiteboard#getTotalNumberOfPages()}.
         * @param currentPageNumber The new current page number.
         * @param totalPageNumber The new current total page number.
         */
        void onPageNumberChanged(int currentPageNumber, int totalPageNumber);
        /**
         * Reports that the state of an image has changed.
         *
         * @param url The URL of the target image.
         * @param state  The current state of the target image.
         */
        void onImageStateChanged(String url, Constants.WBImageState state);

        /**
         * Reports that the state of an HTML file has changed.
         *
         * @param fileId The ID of the file containing the HTML page.
         * @param url The URL of the target HTML page.
         * @param state The current state of the target HTML page.
         */
        default void onHtmlStateChanged(String fileId, String url, Constants.WBHtmlState state){};

        /**
         * The scaling factor of the whiteboard view is changed.
         * @param newValue The new value of the current scaling-factor.
         */
        void onViewScaleChanged(float newValue);

        /**
         * The role type of the whiteboard is changed.
         * Note: After application initiates a {@link RtcWhiteboard#setRoleType(Constants.WBRoleType)} request, this callback reports the result.
         * @param roleType The role type now in effect.
         */
        void onRoleTypeChanged(Constants.WBRoleType roleType);

        /**
         * The whiteboard content is updated.
         */
        void onContentUpdated();

        /**
         * Snapshot completed.
         * A snapshot is requested with {@link RtcWhiteboard#snapshot(Constants.WBSnapshotMode, String)}.
         * @param result Snapshot task result.
         * @param filename The file name of the snapshot.
         */
        default void onSnapshotComplete(Constants.QResult result, String filename) {}

        /**
         * Receives messages from other users of the whiteboard.
         *
         * @param from The ID of the user who sent the message.
         * @param messages The message data.
         */

        void onMessage(long from, byte[] messages);

        /**
         * Add a reference image result to the white board.
         *
         * @param result The result of the operation to add an image.
         * @param fileId The file ID corresponding to the currently added images.
         */
        default void onAddBackgroundImages(Constants.QResult result, String fileId){};

        /**
         * Add an HTML file result to the white board.
         *
         * @param result The result of the operation to add an HTML file.
         * @param fileId The file ID corresponding to the currently added HTML file.
         */
        default void onAddH5File(Constants.QResult result, String fileId){};

        /**
         * Document transcoding status notification.
         *
         * @param result The results of document transcoding.
         * @param fileId The currently transcoded file ID.
         * @param progress  The currently transcoded progress.
         * @param totalPage The total number of pages currently transcoded.
         */
        default void onDocTranscodeStatus(Constants.QResult result, String fileId, int progress, int totalPage){};

        /**
         * Document creation result.
         *
         * @param result The result of creating the document.
         * @param fileId The ID of the created file.
         */
        default void onCreateDoc(Constants.QResult result, String fileId){};

        /**
         * Delete a document file.
         *
         * @param result The result of deleting a document file.
         * @param fileId The ID of the file to be deleted.
         */
        default void onDeleteDoc(Constants.QResult result, String fileId){};

         /**
         * Switch the viewing operation of a specified document.
         *
         * @param result The result of switching to view a document.
         * @param fileId The ID of the file that was viewed to switch to.
         */
        default void onSwitchDoc(Constants.QResult result, String fileId){};

        /**
         * Result of saving a document.
         *
         * @param result The result of saving the document.
         * @param fileId The ID of the file that was saved.
         * @param outputDir The directory the document was saved to.
         */
        default void onSaveDoc(Constants.QResult result, String fileId, String outputDir){};

        /**
         * The thumbnails of a document are ready.
         * @param fileId The ID of the document.
         * @param urls The URLs of the thumbnails.
         */
        default void onDocThumbnailReady(String fileId, List<String> urls){};

        /**
         * Message received from external HTML file.
         *
         * @param fileId The ID of the file that received the message.
         * @param msg The data of the received message.
         */
        default void onExternalHtmlMessageReceived(String fileId, String msg) {};

        /**
         * The user starts sharing the vision.
         * @param userId The ID of the user who started sharing.
         */
        default void onVisionShareStarted(long userId) {}

        /**
         * The user stops sharing the vision.
         * @param userId The ID of the user who stopped sharing.
         */
        default void onVisionShareStopped(long userId) {}

        /**
         * Optional, like every default callback here: the default body ignores the event. The
         * userId is the same long user ID that onMessage reports and sendMessage takes.
         */
        default void onUserJoined(long userId, String userName) {}

        /**
         * Optional; the default ignores the event. Only the ID is delivered, so a name kept from
         * onUserJoined has to be looked up by userId.
         */
        default void onUserLeft(long userId) {}
    }

    /**
     * Registers the listener for all whiteboard events. Implementations must supply
     * onPageNumberChanged, onImageStateChanged, onViewScaleChanged, onRoleTypeChanged,
     * onContentUpdated and onMessage. Every other callback has an empty default and may be left
     * out.
     */
    Constants.QResult setCallback(Callback callback);

    /**
     * Requests a role change. The returned code covers only the request; the role actually in
     * effect is reported later through Callback.onRoleTypeChanged.
     */
    Constants.QResult setRoleType(Constants.WBRoleType roleType);

    /**
     * Overload taking the older RtcWbView; new code should pass a PanoCoursePageView.
     * PanoCoursePageFactory reads opacity through getAttachedRtcWbView but routes every other call
     * through getAttachedCoursePageView.
     */
    @Deprecated
    Constants.QResult open(RtcWbView view);

    /**
     * Attaches this whiteboard to a course page view. PanoCoursePageFactory finds that view again
     * through getAttachedCoursePageView and drops its calls while none is attached.
     */
    Constants.QResult open(PanoCoursePageView view);

    /**
     * Closes the whiteboard opened with open(). Leave and stop are separate calls with their own
     * result codes.
     */
    Constants.QResult close();

    /**
     * Leave the current whiteboard channel.
     * @return result
     */

    Constants.QResult leave();

    /**
     * Stops the whiteboard and returns a result code; this is a separate call from close and
     * leave.
     */
    Constants.QResult stop();

    /**
     * ID of the current whiteboard. PanoCoursePageFactory looks whiteboards up by ID after cutting
     * everything from the last '-', so the IDs it receives must carry this ID as their prefix.
     */
    String getCurrentWhiteboardId();

    /**
     * Counterpart of setToolType.
     */
    Constants.WBToolType getToolType();

    /**
     * Current page number. Changes are pushed through Callback.onPageNumberChanged, so listeners
     * need not poll. The indexes passed to gotoPage and removePage start from 0.
     */
    int getCurrentPageNumber();

    /**
     * Total page count, also delivered together with the current page by
     * Callback.onPageNumberChanged. Because gotoPage counts from 0, a board with 5 pages has its
     * last page at index 4.
     */
    int getTotalNumberOfPages();

    /**
     * Current view scale. Changes to the scale arrive through Callback.onViewScaleChanged.
     */
    float getCurrentScaleFactor();

    /**
     * Requests a new view scale. The value in effect is reported by Callback.onViewScaleChanged
     * and can be read back with getCurrentScaleFactor.
     */
    Constants.QResult setCurrentScaleFactor(float targetScaleFactor);

    /**
     * Sets a background image from a URI without naming a page; the overload below takes a page.
     * Image state changes are reported per URL through Callback.onImageStateChanged.
     */
    Constants.QResult setBackgroundImage(String imageUri);

    /**
     * Sets the background image for a specific page. Note that removePage and gotoPage count pages
     * from 0.
     */
    Constants.QResult setBackgroundImage(String imageUri, int page);

    /**
     * Controls how background images set through setBackgroundImage are scaled.
     */
    Constants.QResult setBackgroundImageScalingMode(Constants.WBImageScalingMode scalingMode);

    /**
     * Chooses the drawing tool. The text tool must be selected before setFontStyle and setFontSize
     * take effect. Stamps need setStamp with a URI registered by addStamp.
     */
    Constants.QResult setToolType(Constants.WBToolType toolType);

    /**
     * May yield null. PanoCoursePageFactory checks for null and then ignores the request; for
     * example, getOpaque returns false.
     */
    RtcWbView getAttachedRtcWbView();

    /**
     * May yield null when no course page view is attached. Every PanoCoursePageFactory call except
     * getOpaque resolves its view here and skips the call on null.
     */
    PanoCoursePageView getAttachedCoursePageView();

    /**
     * Stroke width as an integer, so fractional widths cannot be expressed.
     */
    Constants.QResult setLineWidth(int width);

    /**
     * Fill style for shapes. The fill colour itself is set separately through setFillColor.
     */
    Constants.QResult setFillType(Constants.WBFillType fillType);

    /**
     * Set the fill color.
     *
     * @param colorArgb The ARGB value of the color.
     * @return  Whether the setting was successful.
     */
    Constants.QResult setFillColor(int colorArgb);

    /**
     * Set the fill color. The parameters range from 0 to 1.0 float.
     * @param r The red component.
     * @param g The green component.
     * @param b The blue component.
     * @param a The alpha component.
     * @return result code
     */
    Constants.QResult setFillColor(float r, float g, float b, float a);

    /**
     * Sets the foreground color. The color specified using ARGB color space.
     * @param colorArgb The ARGB value of the color.
     * @return result code
     */
    Constants.QResult setForegroundColor(int colorArgb);


    /**
     * Sets the foreground color. The parameters need to be in the range of 0-1.0 float.
     * @param r The red component.
     * @param g The green component.
     * @param b The blue component.
     * @param a The alpha component.
     * @return result code
     */
    Constants.QResult setForegroundColor(float r, float g, float b, float a);

    /**
     * Set the canvas background color. The color specified using ARGB color space.
     * @param colorArgb The ARGB value of the color.
     * @return result code
     */
    Constants.QResult setBackgroundColor(int colorArgb);

    /**
     * Set the background color of the canvas. The parameters need to be in the range of 0-1 float.
     * @param r The value of the red component range is 0-1.0 float.
     * @param g The value of the green component range is 0-1.0 float.
     * @param b The value of the blue component range is 0-1.0 float.
     * @param a The value of the alpha component range is 0-1.0 float.
     * @return result code
     */
    Constants.QResult setBackgroundColor(float r, float g, float b, float a);

    /**
     * Set the font style.
     * Note: Font style set to only effect the text. Please set text as tool type before drawing the text.
     * @param fontStyle font style
     * @return result code
     */
    Constants.QResult setFontStyle(Constants.WBFontStyle fontStyle);

    /**
     * Set the text font size.
     * Note: Font size is set to only effect the text. Please set text as tool type before drawing the text.
     * @param fontSize The font size.
     * @return result code
     */
    Constants.QResult setFontSize(int fontSize);

    /**
     * Add a stamp data. Once the stamp data is added, stamp can be reused by setStamp function.
     * @param stamp The stamp to add.
     * @return result code
     */
    Constants.QResult addStamp(WBStamp stamp);

    /**
     * Set the stamp ID. Stamps are the tool types that can draw the same pre added image repeatedly.
     * @param uri The stamp ID.
     * @return result code
     */
    Constants.QResult setStamp(String uri);

    /**
     * Undo the last operation.
     * @return result code
     */
    Constants.QResult undo();

    /**
     * Redo the last undo operation.
     * @return result code
     */
    Constants.QResult redo();

    /**
     * Add a blank page
     * @param switchToNewPage boolean
     * @return result code
     */
    Constants.QResult addPage(boolean switchToNewPage);

    /**
     * Insert a blank page.
     * PS: If there is no pictures in the current whiteboard, the inserted page will be a blank page. If pictures exist in the current whiteboard, this inserted page will be also updated with the existing pictures.
     * @param index The index of where the page to be inserted.
     * @param switchToNewPage boolean
     * @return result code
     */
    Constants.QResult insertPage(int index, boolean switchToNewPage);

    /**
     * Remove page by index.
     * @param index The removed page number. Start the numbering from 0.
     * @return result code
     */
    Constants.QResult removePage(int index);

    /**
     * Remove the page by index. After remove the current page, if switchToPage is true, the first page after the current page is automatically switched.
     * @param index The removed page number. The page number starts from 0.
     * @param switchToPage boolean
     * @return result code
     */
    Constants.QResult removePage(int index, boolean switchToPage);

    /**
     * Go to the target page.
     * @param index The index of the switching page number. The page number starts from 0.
     * @return result code
     */
    Constants.QResult gotoPage(int index);

    /**
     * Switches to the next page of the current page.
     * @return result code
     */
    Constants.QResult nextPage();

    /**
     * Switches to the previous page of the current page.
     * @return result code
     */
    Constants.QResult prevPage();

    /**
     * Animates the current page to the next animation state. For example, if the current page has 3 pictures, 3 pictures will appear on the current page step by step when animations executed.
     * @return result code
     */
    Constants.QResult nextStep();


    /**
     * Animate the current page to the previous animation state. For example, if the current page has 5 animation contents, animation content will disappear one after another until all animation contents disappear.
     * @return result code
     */
    Constants.QResult prevStep();

    /**
     * Add an image file, which can be any image format supported by the device.
     * @param path The local path to the image file.
     * @return result code
     */
    Constants.QResult addImageFile(String path);

    /**
     * Add an audio file, which can be in any audio format supported by the device.
     * @param path The local path of the audio file.
     * @return result code
     */
    Constants.QResult addAudioFile(String path);

    /**
     * Add a video file, which can be a video in any format supported by the device.
     * @param path The local path to the video file.
     * @return result code
     */
    Constants.QResult addVideoFile(String path);

    /**
     * Generate an operation ID, batch add image file.
     *
     * @param fileList Local file list of images
     * @return The file ID; completion is reported by {@link Callback#onAddBackgroundImages(Constants.QResult, String)}.
     */
    String addBackgroundImages(List<String> fileList);

    /**
     * Generate an operational ID and add an HTML file for background use.
     *
     * @param url Remote url of the H5 file
     * @param uuid The ID of the H5 file
     * @return The file ID; completion is reported by {@link Callback#onAddH5File(Constants.QResult, String)}.
     */
    String addH5File(String url, String uuid);

    /**
     * Add a document file with extended content.
     *
     * @param context The content of the document.
     * @return The ID of the document being added.
     */
    String addDoc(WBDocExtContents context);

    /**
     * Add an external HTML file document.
     * @param context The content of the HTML file contains the URL of the HTML file and the URL of the preview image.
     * @return The ID of the HTML file being added.
     */
    String addDoc(WBDocExtHtml context);

    /**
     * Add a document file. The remote URL must have a preview image.
     *
     * @param context The content of the document, where the remote URL must contain a preview image.
     * @return The ID of the document being added.
     */
    String addDoc(WBDocContents context);
    /**
     * Creates a document from a list of local files and returns its file ID at once.
     * Callback.onCreateDoc and onDocTranscodeStatus report results that carry a fileId, so callers
     * can match those results to this ID.
     */
    String createDoc(List<String> fileList);
    /**
     * Single-path variant of the list overload above.
     */
    String createDoc(String path);
    /**
     * Same, with conversion settings. A fresh WBDocConvertConfig converts to JPG with no
     * thumbnails, lifeType -1 and an empty meta.
     */
    String createDoc(String path, WBDocConvertConfig config);

    /**
     * Delete the file ID and clean up the file content.
     * @param fileId The ID of the file to be deleted. If empty, delete the current file.
     * @return result code
     */
    Constants.QResult deleteDoc(String fileId);

    /**
     * Switch the target file to currentFileId.
     * @param fileId The target FileID ID.
     * @return result code
     */
    Constants.QResult switchDoc(String fileId);

    /**
     * Save file as a picture.
     * @param fileId The ID of file that needs to be saved.
     * @param path The path save the picture.
     * @return result code
     */
    Constants.QResult saveDocToImages(String fileId, String path);

    /**
     * Returns all file IDs included in this whiteboard.
     * @return List of files ID.
     */
    List<String> enumerateFiles();

    /**
     * Return the current file ID corresponding to the operation.
     * @return The ID of the current file.
     */
    String getCurrentFileId();

    /**
     * Return to the currently operated file information.
     * @param fileId The ID of the file that needs to be supplemented with information. If empty, return the current file information.
     * @return File detailed information.
     */
    WBDocInfo getFileInfo(String fileId);

    /**
     * Send a message to the external HTML file.
     * @param fileId The ID of the external HTML file.
     * @param content The message to be sent.
     * @return The result code of the method call. If the call fails, the failure reason is returned.
     */
    Constants.QResult sendMessageToExternalHtml(String fileId, String content);

    /**
     * Clear all user contents.
     * @param animations Clear the animation or not.
     * @param backgrounds The clear type.
     * @return result code
     */
    Constants.QResult clearContents(boolean animations, Constants.WBClearType backgrounds);

    /**
     * Call this method to clear the canvas content whose uid is userId.
     *
     * @param uid The uid of the targeted user.
     * @param animations Whether to clear the animation.
     * @param backgrounds The clear type.
     * @return result code
     */
    Constants.QResult clearUserContents(long uid, boolean animations, Constants.WBClearType backgrounds);

    /**
     * Clear all contents of a file.
     *
     * @param fileId The ID of the file that needs to be cleaned up. If it is empty, delete the content of the current file.
     * @param backgrounds The clear type.
     * @return result code
     */
    Constants.QResult clearDocContents(String fileId, Constants.WBClearType backgrounds);

    /**
     * Operation of calling whiteboard screenshots.
     *
     * @param mode The mode used for screenshots. Please refer to the definition of {@link Constants.WBSnapshotMode}.
     * @param path The saved path of screenshots. If it is empty, save according to the default path.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult snapshot(Constants.WBSnapshotMode mode, String path);

    /**
     * Initialize whiteboard cursor synchronization related configuration information.
     * @param config Cursor synchronization related settings.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult initVision(WBVisionConfig config);

    /**
     * Reset the vision synchronization.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult resetVision();

    /**
     * Start sharing this user's vision.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult startShareVision();

    /**
     * Stop sharing this user's vision.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult stopShareVision();

    /**
     * Start following the vision shared by other users.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult startFollowVision();

    /**
     * Stop following the vision shared by other users.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult stopFollowVision();

    /**
     * Synchronize the vision.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult syncVision();

    /**
     * Send private messages to designated users.
     * This method is asynchronous. The receiving user gets the data through {@link Callback#onMessage(long, byte[])}.
     *
     * @param userId The ID of the target user.
     * @param data  Data to be sent.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult sendMessage(long userId, byte[] data);

    /**
     * Sends a message to all users in the current whiteboard.
     * This method is asynchronous. The remote users get the data through {@link Callback#onMessage(long, byte[])}.
     *
     * @param data Data to be sent.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult broadcastMessage(byte[] data);

    /**
     * Set the cache file location of the doc file.
     * @param path The path to cache the document file, this directory must have permission to read and write.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult setFileCachePath(String path);

    /**
     * Whether to enable UI response.
     *
     * @param enable Whether to enable UI response.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult enableUIResponse(boolean enable);

    /**
     * Whether to display the drawing content.
     *
     * @param enable Whether to enable display drawing content.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult enableShowDraws(boolean enable);

    /**
     * Whether to enable scaling and movement of the whiteboard.
     *
     * @param enable Whether to enable scaling and movement of the whiteboard.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult enableScaleMove(boolean enable);

    /**
     * Enable automatic selection of graphics.
     *
     * @param enable Whether to enable automatic selection of the graph.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult enableAutoSelected(boolean enable);

    /**
     * Whether to enable synchronizing cursor positions between users.
     *
     * @param enable Whether to enable synchronizing cursor positions between users.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult enableCursorPosSync(boolean enable);

    /**
     * Whether to display remote cursor positions.
     *
     * @param enable Whether to display remote cursor positions.
     * @return The result code of the method call. If the call fails, return the reason for failure.
     */
    Constants.QResult enableShowRemoteCursor(boolean enable);
}
