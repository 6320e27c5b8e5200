// Stands in for the TD client library (com.eltetra.harp.client): reads HARP-META/metadata.json.
package com.eltetra.harp.client.md;

import com.eltetra.harp.client.dto.HARPMetadataEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONMetadataHelper {

	/** { "<path>": [{"name": n, "value": [..], "cascades": b}, ..], .. } by path. */
	public static Map<String, List<HARPMetadataEntry>> readEntries(Path file) throws IOException {
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		Map<String, List<HARPMetadataEntry>> entries = new LinkedHashMap<String, List<HARPMetadataEntry>>();
		for (String path : json.keySet()) {
			List<HARPMetadataEntry> list = new ArrayList<HARPMetadataEntry>();
			JSONArray fields = json.getJSONArray(path);
			for (int i = 0; i < fields.length(); i++) {
				JSONObject field = fields.getJSONObject(i);
				Set<Object> values = new HashSet<Object>(field.getJSONArray("value").toList());
				HARPMetadataEntry entry = new HARPMetadataEntry(field.getString("name"), values);
				entry.setCascades(field.optBoolean("cascades"));
				list.add(entry);
			}
			entries.put(path, list);
		}
		return entries;
	}
}
