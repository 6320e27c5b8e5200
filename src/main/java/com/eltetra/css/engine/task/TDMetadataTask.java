package com.eltetra.css.engine.task;

import com.eltetra.TDApi;
import com.eltetra.TitaniaObject;
import com.eltetra.css.engine.util.LoggerUtils;
import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.md.JSONMetadataHelper;
import com.eltetra.harp.client.tdsync.SyncConfig;
import com.eltetra.repo.RepositoryManager;
import com.eltetra.repo.TDRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Given a folder path that metadata was exported into, updates metadata in
 * Titania Delivery to match the info located there.
 * 
 * The metadata must be in the HARP-META/metadata.json file format
 * and uses the update key defined in the repository configuration to do the update.
 * 
 */
public class TDMetadataTask extends AbstractTask {

	private String exportToFolderPath;
	private String tdRepoName;
	private TDRepository tdRepo;
	
	@Override
	public void initialize() throws Exception {
		exportToFolderPath = getParam("exportToFolderPath");
		tdRepoName = getParam("repository");
		tdRepo = (TDRepository) RepositoryManager.getRepository(tdRepoName);
	}

	@Override
	public void configure() throws Exception {
		logger = LoggerUtils.getLogger(getTaskName(), getClass());
		taskLogger = LoggerUtils.getTaskLogger(getTaskName(), getClass());
	}
	
	/*
	 * Processes a harp metafile at the specified path and uploads the metadata to TD 
	 */ 
	private void processHarpMeta(Path filePath) throws Exception {
		try {
			File harpMeta = filePath.toFile();
			if (harpMeta.exists()) {
				
				// verify we have an update key
				String updateKey = tdRepo.getUpdateKey();
				// The update key names the metadata field whose values identify documents in
				// Titania Delivery; without one no file is touched.
				if ((updateKey != null) && (!updateKey.isEmpty())) {
					SyncConfig tdConfig = tdRepo.getSyncConfig();
					TDApi api = new TDApi();
					// Each metadata file gets its own logon and logout, so a run over N files
					// opens N sessions.
					api.logon(tdConfig.getBaseUrl(), tdConfig.getUsername(), tdConfig.getPassword());
					try {
					
					Map<String, List<HARPMetadataEntry>> entries = JSONMetadataHelper.readEntries(harpMeta.toPath());
					for(String curPath: entries.keySet()) {
						
						logger.info("Processing " + curPath);

						// get the metadata
						List<HARPMetadataEntry> metadata = entries.get(curPath);
						
						// find the md field with the updateKey name
						for(HARPMetadataEntry entry: metadata) {
							String metName = entry.getName();
							
							// Only the entry named exactly as the update key drives the search,
							// but every entry in the list is written to each matching file.
							if (metName.equals(updateKey)) {
							
								// we have our md, search with each of its values
								for(Object entryValue: entry.getValue()) {
									
									// search TD for this md value (matching our harp file)
									JSONObject results = api.executeSearch("("+updateKey+"_md:\""+entryValue.toString()+"\")", "9999", "0");
									ArrayList<TitaniaObject> titaniaObjectsPage = TDApi.getTitaniaObjects(results);
									
									// grab TD IDs from this page and update all of the files matching our harp md value
									for(TitaniaObject tObj: titaniaObjectsPage) {
										
										// update TD with all of the harp md fields
										api.updateMetadata(tObj.getProjectKey(),tObj.getItemKey(),metadata);									
									}
									
								} // for entryValue
								
							} // if (metName.equals(updateKey)
							
						} // for HARPMetadataEntry
						
					} // for String curPath
					
					} finally {
						// logout, also after a failure
						api.logout();
					}
				} else {
					throw(new Exception("You must specify an updateKey in your Repository configuration. This is the metadata field that contains a single value representing a unique ID for the documents in Titania Delivery."));
				}
			} else {
				logger.error("/HARP-META/metadata.json does not exist.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
			throw ex;
		}
	}

	
	@Override
	public void execute() throws Exception {
		try {
			File exportFolder = new File(exportToFolderPath);
			if (exportFolder.exists()) {
				List<Path> metadataFiles = findMetadataFiles(exportFolder);
				Iterator<Path> metFileIt = metadataFiles.iterator();
				while(metFileIt.hasNext()) {
					Path metFilePath = metFileIt.next();
					processHarpMeta(metFilePath);
				}
			} else {
				logger.error("Export folder does not exist.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void cleanup() throws Exception {
	}
	
	private static List<Path> findMetadataFiles(File startPath) throws IOException {
		final List<Path> metadataFiles = new ArrayList<Path>();
		try {
			Files.walkFileTree(startPath.toPath(), new SimpleFileVisitor<Path>() {
		    @Override
		    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
		    	// Any file named metadata.json at any depth is collected, not just ones under a
		    	// HARP-META folder.
		    	if(file.getFileName().toString().equals("metadata.json")) {
		    		metadataFiles.add(file);
		    	}
		        return FileVisitResult.CONTINUE;
		    }
			});
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		
		return metadataFiles;
	}
}
