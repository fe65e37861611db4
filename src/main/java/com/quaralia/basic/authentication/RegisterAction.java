/*
 * Serves the license registration page: it shows the machine's disk serial and accepts an uploaded
 * .lic file. The file is written into a license directory chosen once when the class loads. When
 * the classes run from a Maven target/classes directory, the file goes to src/main/resources;
 * otherwise it goes to WEB-INF/lib and is also copied to WEB-INF/lib/keys. The upload outcome
 * reaches the page through the upload model's extra data rather than through the handler's return
 * value.
 */
package com.quaralia.basic.authentication;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.basic.controller.authorize.ReplayAttackDefense;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.fileupload.FileUploadHandler9;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.security.LicenseInstall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 注册组件发布
 */
@RestController("registeraction")
@Scope("request")
public class RegisterAction extends BaseController
{
	private static final String		MVN_TAG				= "target/classes/";
	private String					diskSerial;

	private FileUploadModel9		fileUploadModel;

	/**
	 * Both paths are static, set once in the static block and shared by every request; licPath2
	 * stays empty in the Maven case, which turns off the second copy.
	 */
	private static String			licPath				= "";

	// 非maven开发环境下，license文件同时复制到keys目录中
	private static String			licPath2			= "";

	static {
		URL classPathUrl = RegisterAction.class.getResource("/");
		String warpath = classPathUrl.getFile();
		// Example: a classpath of /work/app/target/classes/ gives /work/app/src/main/resources/.
		// The test is > 0, so a path that begins with the tag itself takes the deployed branch.
		if (warpath.indexOf(MVN_TAG) > 0) {
			int index = warpath.indexOf(MVN_TAG);
			if (index != -1) {
				licPath = warpath.substring(0, index) + "src/main/resources/";
			}
		} else {
			licPath = new StringBuilder().append(ClassPathUtil.getDeployWarPath()).append("WEB-INF")
					.append(File.separator).append("lib").append(File.separator).toString();
			licPath2 = new StringBuilder().append(ClassPathUtil.getDeployWarPath()).append("WEB-INF")
					.append(File.separator).append("lib").append(File.separator).append("keys").append(File.separator)
					.toString();
		}
	}

	/**
	 * 防重放校验时返回个性化标识
	 * 
	 * @param handler
	 * @param requestContext
	 * @param pageUrl
	 * @return
	 */
	@Override
	public String defense(IAuthorize handler, RequestContext requestContext, String pageUrl) {
		// Returns null for any handler that is not a ReplayAttackDefense.
		String result = null;
		if (handler instanceof ReplayAttackDefense) {

			result += "epoint_personalized_epoint";
		}
		return result;
	}

	@Override
	public void pageLoad() {
		// Read on each page load so the page can show it through getDiskSerial.
		diskSerial = LicenseInstall.getSerialNum();
	}

	public FileUploadModel9 getFileUploadModel() {
		// Built lazily, once per request-scoped instance; the anonymous handler does real work
		// only in saveAttach, and its other methods return null or 0 or do nothing.
		if (fileUploadModel == null) {
			fileUploadModel = new FileUploadModel9(new FileUploadHandler9() {
				/**
				 * serialVersionUID
				 */
				private static final long serialVersionUID = 7428007646383025393L;

				@Override
				public Map<String, Object> saveAttach(AttachStorage storage) {
					String message = null;
					String url = "";
					// message stays null only on success; a missing stream, or a file name that
					// does not end in .lic, sets an error text and leaves url empty.
					if (storage == null || storage.getIn() == null) {
						message = "请选择要上传的文件!";
					} else {
						if (!storage.getAttachFileName().endsWith(".lic")) {
							message = "请选择正确的授权文件!";
						} else {
							String filename = StringUtil.getFileNameFromPath(storage.getAttachFileName());
							// 判断文件之前是否存在，存在就删除
							if (FileManagerUtil.isExist(licPath + filename, false)) {
								FileManagerUtil.deleteFile(licPath + filename);
							}
							FileManagerUtil.writeContentToFileByStream(licPath, filename, storage.getIn());

							if(StringUtil.isNotBlank(licPath2)) {
								if (FileManagerUtil.isExist(licPath2 + filename, false)) {
									FileManagerUtil.deleteFile(licPath2 + filename);
								}

								try {
									// The second copy is read back from the file just written
									// under licPath rather than from the upload stream.
									FileManagerUtil.writeContentToFileByStream(licPath2, filename,
											new FileInputStream(
													FileManagerUtil.createFile(licPath + filename)));
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
							// On success the page is pointed at the login page.
							url = ConfigUtil.LOGIN_PAGE;
						}
					}
					fileUploadModel.getExtraDatas().put("msg", message);
					fileUploadModel.getExtraDatas().put("url", url);
					// Returns null; the page reads msg and url from the extra data instead.
					return null;
				}

				@Override
				public Map<String, Object> completeAttachStorageUpload(AttachStorage info) {
					return null;
				}

				@Override
				public List<?> getAllAttach() {
					return null;
				}

				@Override
				public String getScanUrl() {
					return null;
				}

				@Override
				public void deleteAttach(String attachGuid) {

				}

				@Override
				public String getDownloadUrl() {
					return null;
				}

				@Override
				public int getAllAttachCount() {
					return 0;
				}

				@Override
				public String getPostUrl() {
					return null;
				}

			});

		}
		return fileUploadModel;
	}

	public void upload() {

	}

	public void setDiskSerial(String diskSerial) {
		this.diskSerial = diskSerial;
	}

	public String getDiskSerial() {
		return diskSerial;
	}

}
