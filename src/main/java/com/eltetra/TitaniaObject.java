package com.eltetra;

import com.eltetra.config.SyncConfigTask;
import com.eltetra.harp.client.dto.HARPMetadataEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the wrapper around a JSON search result object coming from Titania.
 * 
 */
public class TitaniaObject {

	/**
	 * Shared by all instances; every constructed object logs its three keys at info level.
	 */
	private static Log log = LogFactory.getLog(TitaniaObject.class);

	private String itemKey;
	private String projectKey;
	private String contextKey;
	private JSONObject curResult;

	/**
	 * Requires itemKey, projectKey and contextKey as strings in the result; org.json throws
	 * JSONException if any is missing, so no object is built from an incomplete result.
	 */
	public TitaniaObject(JSONObject cResult) {

		this.itemKey = cResult.getString("itemKey");
		this.projectKey = cResult.getString("projectKey");
		this.contextKey = cResult.getString("contextKey");
		this.curResult = cResult;

		log.info("Titania Object Loaded:{itemKey:" + this.itemKey + ","
				+ "projectKey:" + this.projectKey + "," + "contextKey:"
				+ this.contextKey + "}");
	}

	/**
	 * This method returns the string property with the given name from the
	 * result object.
	 * 
	 * @param propertyName
	 *            the name of the property
	 * @return the property value
	 */
	public String getPropertyVal(String propertyName) {
		return curResult.getString(propertyName);
	}

	/**
	 * This method returns the OTB Metadata for a given field as a long.
	 * 
	 * @param fieldName
	 *            the name of the field
	 * @return the field value
	 * @throws Exception
	 *             if the field is missing or not a number
	 */
	public Long getOTBMetadataLong(String fieldName) throws Exception {
		// The initial 1 is never returned: either getLong succeeds or the method throws.
		Long modified = 1l;
		try {
			modified = curResult.getLong(fieldName);
		} catch (Exception e) {
			// Any org.json failure, missing key or non-numeric value, is rethrown as a plain
			// Exception naming the field, so callers lose the original cause.
			throw new Exception("Invalid values returned from server for("
					+ fieldName + ")...");
		}
		return modified;
	}

	/**
	 * This method returns a metadata string field for a given value. The value
	 * is read either as a plain string or as an array holding one string.
	 * 
	 * @param fieldName
	 *            the name of the field without the "_md" suffix
	 * @return the field value, or an empty string if it is not present
	 * @throws Exception
	 *             if the field holds an array without exactly one value
	 */
	public String getMetadataString(String fieldName) throws Exception {
		String fieldVal = "";

		try {
			// First tries the plain-string form; any failure here, including a missing "metadata"
			// object, falls through to the array form below.
			fieldVal = curResult.getJSONObject("metadata").getString(
					fieldName + "_md");
		} catch (Exception e) {
			// With no "metadata" object or no such key, the empty string is returned rather than
			// an error.
			if (curResult.has("metadata")) {
				// should be array of one.
				JSONObject metadata = curResult.getJSONObject("metadata");

				if (metadata.has(fieldName + "_md")) {
					JSONArray arr = metadata.getJSONArray(fieldName + "_md");

					// Only a single-element array is accepted; an empty or multi-valued array
					// throws, reporting the item key rather than the field.
					if (arr.length() == 1)
						fieldVal = arr.getString(0);
					else
						throw new Exception(
								"Invalid values returned from server for("
										+ itemKey + ")...");
				}
			}
		}

		return fieldVal;
	}

	/**
	 * @return the projectKey
	 */
	public String getProjectKey() {
		return projectKey;
	}

	/**
	 * @return the itemKey
	 */
	public String getItemKey() {
		return itemKey;
	}

	/**
	 * This method returns the metadata entries that are mapped in the given
	 * task.
	 * 
	 * @param task
	 *            the task holding the metadata mappings
	 * @return the mapped metadata entries
	 */
	public ArrayList<HARPMetadataEntry> getHarpMeta(SyncConfigTask task) {
		ArrayList<HARPMetadataEntry> titaniaMetadata = new ArrayList<>();

		try {
			JSONObject metadata = curResult.getJSONObject("metadata");

			Iterator<String> kit = metadata.keys();
			HashMap<String, String> mappings = task.getMappings();
			Collection<String> titaniaMetadataToMigrate = mappings.values();

			while (kit.hasNext()) {
				String key = kit.next();
				// Assumes every metadata key contains "_md"; a key without it gives lastIndexOf -1
				// and substring throws, which aborts the whole loop through the outer catch.
				// Example: "title_md" becomes "title".
				String keyNoMd = key.substring(0, key.lastIndexOf("_md"));

				// Only the mapping values are matched, not the keys, so a field is kept when some
				// mapping targets its bare name.
				if (titaniaMetadataToMigrate.contains(keyNoMd)) {
					try {
						JSONArray values = metadata.getJSONArray(key);

						// Values are stringified into a set, so duplicates collapse and source
						// order is not kept.
						HashSet<Object> metVals = new HashSet<>();

						Iterator<Object> vit = values.iterator();

						while (vit.hasNext()) {
							Object curVal = vit.next();
							metVals.add(curVal.toString());
						}

						titaniaMetadata.add(new HARPMetadataEntry(keyNoMd,
								metVals));
					} catch (Exception ex) {
						log.warn("Error processing metadata(" + key + ")...");
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			log.warn("Error processing metadata for ("
					+ this.curResult.toString() + ")...");
			ex.printStackTrace();
		}

		return titaniaMetadata;
	}

}
