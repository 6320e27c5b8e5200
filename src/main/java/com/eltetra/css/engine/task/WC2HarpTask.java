/*
 * Exports each repository object into a HARP project rather than the file system. export() runs
 * the XML pipeline or binary engine into an in-memory buffer, then uploads the bytes with a MIME
 * type guessed from the file name and, when a mapping is configured, mapped metadata. Deletions,
 * existence checks and full-sync cleanup all go through the same HarpRepository, and performSync()
 * has it reprocess the project after the base sync.
 */
package com.eltetra.css.engine.task;

import com.eltetra.css.engine.meta.WC2HarpMetadataMapping;
import com.eltetra.repo.HarpRepository;
import com.eltetra.repo.RepoObject;
import com.eltetra.repo.RepositoryManager;
import com.eltetra.util.FilenameUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Properties;

/**
 * This task will export content from a Windchill repository and store it in a HARP project.
 * 
 */
@Deprecated
public class WC2HarpTask extends AbstractXMLSyncTask {

	protected HarpRepository harpRepository;

	@Override
	public void initialize() throws Exception {
		// validate harp repo is defined before calling super.initialize()
		String harpRepoName = getRequiredParam("harpRepository");
		// Set before the base initialization runs; the named repository must be a HarpRepository
		// or the cast fails.
		this.harpRepository = (HarpRepository) RepositoryManager.getRepository(harpRepoName);
		super.initialize();
	}

	@Override
	protected void prepareFullSync() throws Exception {
		super.prepareFullSync();

		harpRepository.deleteAllFolderFiles(this.exportToFolderPath);
	}

	@Override
	protected void performSync() throws Exception {
		super.performSync();
		harpRepository.reprocessProjectContent();
	}

	@Override
	public void export(RepoObject repoObj, String outputFile) {
		super.export(repoObj, outputFile);

		String locationUrl = repoObj.getLocationURL();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream bos = new BufferedOutputStream(baos);

		try {
			if (repoObj.isXML()) {
				xmlPipe.addParameter("outputStream", bos);
				xmlPipe.addParameter("urlLocation", locationUrl);
				xmlPipe.addParameter("baseFileName", outputFile);
				xmlPipe.run();
			} else {
				binaryDeliveryEngine.addParameter("outputStream", bos);
				binaryDeliveryEngine.addParameter("urlLocation", locationUrl);
				binaryDeliveryEngine.run();
			}

			File obFile = new File(outputFile);
			// Null when the JDK does not recognise the extension.
			String mimeType = URLConnection.guessContentTypeFromName(obFile.getName());
			byte[] ba = baos.toByteArray();
			InputStream bais = new ByteArrayInputStream(ba);

			// The upload path is rebuilt from the object rather than taken from outputFile.
			String projectFolderPath = buildTargetFileName(repoObj);

			Properties metadata = null;
			// Metadata stays null without a mapping; a configured mapping must be a
			// WC2HarpMetadataMapping.
			if (this.metadataMapping != null) {
				metadata = ((WC2HarpMetadataMapping) this.metadataMapping).getMappedValues(repoObj);
			}

			harpRepository.addFile(projectFolderPath, bais, ba.length, metadata, mimeType);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	protected void deleteTargetFile(String targetFileName) throws Exception {
		harpRepository.deleteFile(targetFileName);
	}

	/**
	 * Result is exportToFolderPath, then the container name and localized folder path when
	 * mirroring, then the file name; square brackets are kept.
	 */
	@Override
	protected String buildTargetFileName(RepoObject repoObj) throws Exception {
		String projectFolderPath = exportToFolderPath;
		if (mirrorRepositoryFolderPaths) {
			//note- different behavior than the other sync tasks. always include container
			projectFolderPath = FilenameUtils.concat(projectFolderPath, repoObj.getContainerName());
			String localPath = localizeObjectFolderPath(repoObj.getFolderPath());
			projectFolderPath = FilenameUtils.concat(projectFolderPath, localPath);
		}
		String filename = getTargetFileName(repoObj, this.ensureFileUniqueness, this.nameByNumber, this.filenameAppender);
		projectFolderPath = FilenameUtils.concat(projectFolderPath, filename);
		return projectFolderPath;
	}

	@Override
	protected boolean fileExists(String fileName) throws Exception {
		return harpRepository.fileExists(fileName);
	}

	@Override
	public String resolve(String wcFileRef, boolean shouldExport) {
		return super.resolve(wcFileRef, shouldExport);
	}
}
