/**
 * Stand-in for the suite's server (see StandInServer): the endpoints the clients call, written
 * from their parsers. Scripts are {@code CREATEscripts/<db>/<name>.pl?a+b+c}; "text" is a POST of
 * {@code text=<raw text>}, "body" a raw POST. A "simple" reply is one line: ok, denied (or
 * "permission denied"), error.
 *
 * <table>
 * <caption>Endpoints</caption>
 * <tr><th>endpoint</th><th>arguments</th><th>reply</th></tr>
 * <tr><td>/ (no login)</td><td></td><td>plain HTML page for Server Admin</td></tr>
 * <tr><td>CREATE4open/isCreateServerConfigured.pl (no login)</td><td></td><td>ok</td></tr>
 * <tr><td>conf/create_server_info.pl, getEncoding.pl, getDNS.pl</td><td></td><td>4.1.1; ISO8859_1; the server's base URL</td></tr>
 * <tr><td>userdb/loginCheck.pl</td><td>tool</td><td>ok, user, licence block (Base64 lines) | denied</td></tr>
 * <tr><td>userdb/getUserData.pl</td><td></td><td>a line a user: name full_name enabled ut gt mbt pmt</td></tr>
 * <tr><td>userdb/createNewUser.pl, setPassword.pl, setFullName.pl, disableUser.pl, adminRights.pl</td>
 * <td>user+full_name+password, user+password, user+full_name, user, user+ut+gt+mbt+pmt</td><td>simple</td></tr>
 * <tr><td>projectdb/loginProjectCheck.pl</td><td>project+tool</td><td>ok | ok_manager | readonly, user, licence block; denied; error</td></tr>
 * <tr><td>projectdb/getProjectStructure.pl</td><td>browser+tool</td><td>level:P|L|PL|R:name lines</td></tr>
 * <tr><td>projectdb/createNewProject.pl, deleteProject.pl</td><td>project</td><td>simple (denied: exists / has layouts)</td></tr>
 * <tr><td>projectdb/setProjectUserData.pl, setProjectDetailsData.pl</td><td>project, text</td><td>simple; users/users.txt, info.txt</td></tr>
 * <tr><td>projectdb/setProjectGuidelinesData.pl</td><td>project+type, text</td><td>simple; guidelines/type/index.txt</td></tr>
 * <tr><td>projectdb/setProjectData.pl</td><td>project+folder+name, text</td><td>simple; folder/name.txt</td></tr>
 * <tr><td>projectdb/getLayouts.pl</td><td>project+0|1</td><td>layout ids (1: published ones)</td></tr>
 * <tr><td>projectdb/getLayoutVersions.pl</td><td>project+layout</td><td>a line a revision: d MMM yyyy HH:mm UTC user</td></tr>
 * <tr><td>projectdb/isLayoutLocked.pl, lockLayout.pl</td><td>project+layout(+true|false)</td><td>OK NOT_LOCKED | OK LOCKED user | OK LOCK_ACQUIRED | OK LOCK_REMOVED | OK ALREADY_UNLOCKED | DENIED ...</td></tr>
 * <tr><td>projectdb/setPublish.pl</td><td>project+layout+0|1|2, text (layout XML) or body (world)</td><td>ok | permission denied | failed</td></tr>
 * <tr><td>projectdb/setAnnotationFile.pl, saveSnapshot.pl, saveCollada.pl, saveColladaTexture.pl</td><td>project+layout(+file), text or body</td><td>simple</td></tr>
 * <tr><td>projectdb/setTemporaryAnnotationFile.pl, zipLayoutPackage.pl</td><td>text; body (url list + layout XML)</td><td>simple; zip</td></tr>
 * <tr><td>projectdb/addDocuments.pl</td><td>project, zip body</td><td>a URL line a file, in archive order</td></tr>
 * <tr><td>projectdb/setReviewData.pl, addSnapshot.pl, delSnapshots.pl</td><td>project+layout+reviewer(+guideline+id+fullsize|thumb), body</td><td>simple</td></tr>
 * <tr><td>projectdb/getReview.pl, getGdlStatus.pl, getSnapshots.pl</td><td>project+layout+reviewer+guideline</td><td>notes; status number; path and guideline lines</td></tr>
 * <tr><td>projectdb/getReviewerList.pl, getReviewStatusLabels.pl, getReportZip.pl</td><td>project+layout; project; project+layout+reviewer</td><td>id and full name lines (404 when none); lines; zip</td></tr>
 * <tr><td>projectdb/logMessage.pl</td><td>project+layout+sender+forum, text</td><td>simple (denied: no such forum yet)</td></tr>
 * <tr><td>guidelinedb/getGuidelineSetList.pl</td><td></td><td>6 lines a set: name, type, design?, full name, review?, full name</td></tr>
 * <tr><td>guidelinedb/installGuidelineSet.pl, deleteGuidelineSet.pl, zipGuideline.pl</td><td>name+type (zip body)</td><td>simple</td></tr>
 * <tr><td>guidelinedb/setProcedure.pl</td><td>name+type+guideline, text</td><td>simple; guideline.txt</td></tr>
 * <tr><td>itembank/getCategoryStructure.pl</td><td>[N|M|R]</td><td>level:type:items:name lines</td></tr>
 * <tr><td>itembank/getItems.pl</td><td>category</td><td>count, then model URL, icon URL, category, id, name</td></tr>
 * <tr><td>itembank/getAttributes.pl</td><td>item+name+...</td><td>line count, then the values</td></tr>
 * <tr><td>itembank/setAttributes.pl</td><td>item, text (&lt;name&gt; blocks)</td><td>simple</td></tr>
 * <tr><td>itembank/getCommentsTemplate.pl</td><td></td><td>line count, then key and label lines</td></tr>
 * <tr><td>itembank/getResources.pl</td><td>item</td><td>kind, count, (URL, size, date) a file; END</td></tr>
 * <tr><td>itembank/addItem.pl</td><td>category, zip body</td><td>OK NEW | OK | ERROR ...</td></tr>
 * <tr><td>itembank/finishedAddingItem.pl, deleteItem.pl, deleteCategory.pl</td><td>item or category</td><td>simple</td></tr>
 * <tr><td>itembank/newCategory.pl, renameCategory.pl</td><td>category+type, category+name</td><td>simple</td></tr>
 * <tr><td>itembank/mergeDirectory.pl</td><td>path+category</td><td>OK | DENIED | ERROR</td></tr>
 * <tr><td>itembank/checkCategoryExists.pl</td><td>category</td><td>ok when free, denied when taken</td></tr>
 * <tr><td>itembank/installPackage.pl</td><td>[category], zip body</td><td>simple</td></tr>
 * <tr><td>itembank/zipItem.pl, zipItemVersion.pl</td><td>category+item(+version)</td><td>simple; item/currentVersion.zip</td></tr>
 * <tr><td>CREATE/...</td><td>GET, HEAD</td><td>the file, a listing for a folder, 404</td></tr>
 * </table>
 */
package standin.server;
