/*
 * Manages the organization data files in the app's temp cache folder. downloadOrgXML writes the
 * received zip bytes to Organize.zip, unZipOrgXML extracts that archive into an Organize
 * subfolder, and getOrgXMLFile points at Organize.xml there, the file OrgXmlParser reads. So the
 * download and unzip steps must both run before parsing. isExist also writes "0" to the
 * org_version preference whenever the XML file is missing.
 */
package com.meltetra.project.oem.utils.organization;

import com.ralsaria.framework2.utils.AppCacheUtils;
import com.ralsaria.framework2.utils.AppInitializer;
import com.meltetra.project.oem.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 组织结构数据文件管理<br>
 * 组织结构Zip压缩包
 * 
 */
public class OrgXmlFileManager {

	private final String orgZipName = "Organize.zip";
	private final String orgFolderName = "Organize";
	private final String orgXmlName = "Organize.xml";
	private final String viewRangeFileName = "ViewRange.txt";
	private String tempDir;

	public OrgXmlFileManager() {
		// The cache path is resolved once, at construction.
		tempDir = AppCacheUtils
				.getPathByFolderType(AppCacheUtils.FolderType.temps);
	}

	/**
	 * 存储组织结构Zip压缩包
	 */
	public void downloadOrgXML(byte[] orgInfo) throws IOException {
		File orgZipFile = getOrgZipFile();
		// Any earlier zip is removed first so the new bytes fully replace it.
		if (orgZipFile.exists())
			orgZipFile.delete();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(orgZipFile);
			fos.write(orgInfo);
		} finally {
			// Flush and close run in finally, so the file handle is released even when the write
			// throws.
			if (fos != null) {
				fos.flush();
				fos.close();
			}
		}
	}

	/**
	 * 获取组织结构数据文件
	 * 
	 * @return xmlFile
	 */
	public File getOrgXMLFile() {
		String path = tempDir + File.separator + orgFolderName;
		return new File(path, orgXmlName);
	}
	

	/**
	 * 获取组织结构数据压缩包
	 * 
	 * @return zipFile 压缩文件
	 */
	public File getOrgZipFile() {
		return new File(tempDir, orgZipName);
	}

	public boolean isExist() {
		boolean exist = true;
		File file = getOrgXMLFile();
		if (!file.exists()) {
			exist = false;
			// Each call that finds no XML writes this preference again.
			AppInitializer.getPrefsHelper().savePref(
					"org_version", "0");
		}
		return exist;
	}

	/**
	 * 解压压缩包
	 */
	public void unZipOrgXML() throws IOException {
		File file = new File(tempDir, orgFolderName);
		// mkdir creates only this last folder, so tempDir must already exist.
		if (!file.exists())
			file.mkdir();
		ZipUtils.unZipFolder(getOrgZipFile().getPath(), file.getPath());
	}
}
