/*
 * Supplies metadata to a tdsync MetadataDriver by reading XML .properties files placed next to
 * synced source files. The nested driver keeps no state; it forwards to whichever mapping the
 * current thread registered in a ThreadLocal during configure, so configure must run on the thread
 * that later calls the driver, and cleanup clears it. doGetMetadata turns each mapped Property's
 * Value elements into HARPMetadataEntry objects, and when TitaniaBridge reports an update key that
 * a mapping targets, it may also update copies and gather contexts for the value found.
 */
package com.eltetra.css.engine.meta;

import com.eltetra.css.drivers.TitaniaBridge;
import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.foldersync.MetadataLoadingException;
import com.eltetra.harp.client.tdsync.MetadataDriver;
import com.eltetra.harp.client.utils.XMLUtils;
import com.eltetra.util.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.xpath.XPathException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WC2TDMetadataMapping extends AbstractMetadataMapping {
    public static class TDSyncMetadataDriverImpl implements MetadataDriver {
        @Override
        public List<HARPMetadataEntry> getMetadata(String sourcePath, File sourceFile)
                throws MetadataLoadingException {
            WC2TDMetadataMapping delegate = curMetadataDriver.get();
            // With no mapping registered on this thread the driver returns null rather than an
            // empty list.
            List<HARPMetadataEntry> entries = delegate == null ? null
                    : delegate.doGetMetadata(sourcePath, sourceFile);
            return entries;
        }

        @Override
        public boolean isMetadataArtifact(String sourcePath, File sourceFile) {
            WC2TDMetadataMapping delegate = curMetadataDriver.get();
            return delegate == null ? false : delegate.doIsMetadataArtifact(sourcePath, sourceFile);
        }
    }

    /**
     * Holds one mapping per thread; a second configure on the same thread replaces the first.
     */
    private static final ThreadLocal<WC2TDMetadataMapping> curMetadataDriver = new ThreadLocal<>();

    protected Set<String> cascades;

    @Override
    public void configure(Element configEle) throws Exception {
        super.configure(configEle);

        // For the parameter "a, b,,c" this gives {a, b, c}, and blank pieces are dropped, so an
        // unset parameter gives an empty set.
        this.cascades = Arrays.stream(getParam("cascades", "").split(",")).map(s -> s.trim())
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());

        curMetadataDriver.set(this);
    }

    @Override
    public void cleanup() throws Exception {
        super.cleanup();

        // After this, the driver on this thread returns null from getMetadata and false from
        // isMetadataArtifact.
        curMetadataDriver.remove();
    }

    public List<HARPMetadataEntry> doGetMetadata(String sourcePath, File sourceFile)
            throws MetadataLoadingException {
        // locate the .properties file next to the source file, first by base name,
        // then by full file name

        String basename = FilenameUtils.getBaseName(sourceFile.getName());
        // For topic.xml this first tries the base-name file, then topic.xml.properties, and
        // returns null when neither exists.
        File propsFile = new File(sourceFile.getParentFile(), basename + ".properties");
        if (!propsFile.isFile()) {
            propsFile = new File(sourceFile.getParentFile(), sourceFile.getName() + ".properties");
            if (!propsFile.isFile())
                return null;
        }

        List<HARPMetadataEntry> entries = new ArrayList<>();

        try {
        		
        		TitaniaBridge tud = TitaniaBridge.INSTANCE;
        		
            // Despite its extension the file is parsed as XML shaped as
            // /Properties/Property[@name]/Value.
            Document doc = XMLUtils.readXML(propsFile);
            
            String updateKey = tud.getUpdateKey();
            // Stays empty unless a mapping whose target equals the update key yields a non-empty
            // value; with several such values the last one read wins.
            String updateKeyValue = "";

            for (Mapping mapping : getMappings()) {
                String key = mapping.Source;

                // A set, so repeated values collapse into one and their order is not kept.
                Set<Object> values = new HashSet<>();
                NodeList valNodes = XMLUtils.xpathNodes(doc,
                    "/Properties/Property[@name=" + escapeXpathString(key) + "]/Value");

                if (valNodes.getLength() == 0) {
                    // A property with no Value nodes adds no entry for this mapping.
                    continue;
                } else {
                    // gather up the values
                    for (int i = 0; i < valNodes.getLength(); i++) {
                        String curVal = valNodes.item(i).getTextContent();
                        // Empty text is skipped, so a property holding only empty values also adds
                        // no entry.
                        if (curVal.length() > 0) {
                            values.add(curVal);
                            
                            if (updateKey != null && !updateKey.isEmpty()) {
                            	if (mapping.Target.equals(updateKey)) {
                            		updateKeyValue = curVal;
                            	}
                            }
                        }
                    }
                }

                if (!values.isEmpty()) {
                    HARPMetadataEntry entry = new HARPMetadataEntry();
                    entry.setName(mapping.Target);
                    entry.setValue(values);
                    entry.setCascades(
                            cascades.contains(mapping.Source) || cascades.contains(mapping.Target));
                    entry.setCalculated(false);
                    
                    entries.add(entry);
                }
            }
            
            if (updateKey != null && !updateKey.isEmpty()) {
            		if (!updateKeyValue.isEmpty()) {
            			
            			// retrieve config param for update duplicates
            			try {
            				boolean updateDuplicates = tud.getUpdateDuplicates();
            				if (updateDuplicates) {
            					// Errors in updating copies or gathering contexts are printed and
            					// swallowed, so the entries are still returned.
            					tud.updateCopies(sourceFile, updateKeyValue, sourcePath, entries);
            				}
            			} catch (Exception e) {
            				System.out.println("Unable to update object...");
            				e.printStackTrace();
            			}
            			
            			// retrieve config param for reprocess context
            			try {
            				boolean reprocessContexts = tud.getReprocessContexts();
            				if (reprocessContexts) {
            					tud.gatherContexts(updateKeyValue);
            				}
            			} catch (Exception e) {
            				System.out.println("Unable to gather contexts for reprocessing...");
            				e.printStackTrace();
            			}
            		}
            }

            return entries;
        } catch (IOException | XPathException e) {
            // Only I/O and XPath failures are wrapped with the file path; other exceptions pass
            // through unchanged.
            throw new MetadataLoadingException("Error loading metadata from " + propsFile, e);
        }
    }

    private static String escapeXpathString(String str) {
        // Builds an XPath string literal for any text: O'Neil becomes concat('O',"'",'Neil') and
        // a"b becomes concat('a','"','b'), since XPath 1.0 literals cannot escape quotes.
        Matcher matcher = Pattern.compile("['\"]").matcher(str);
        StringBuilder buffer = new StringBuilder("concat(");
        int start = 0;
        while (matcher.find()) {
            buffer.append("'").append(str.substring(start, matcher.start())).append("',");
            buffer.append("'".equals(matcher.group()) ? "\"'\"," : "'\"',");
            start = matcher.end();
        }
        // Every match sets start to at least 1, so start stays 0 only when the text has no quotes
        // and a plain single-quoted literal is enough.
        if (start == 0)
            return "'" + str + "'";
        else
            return buffer.append("'").append(str.substring(start)).append("'").append(")")
                    .toString();
    }

    public boolean doIsMetadataArtifact(String sourcePath, File sourceFile) {
        // just check the extension to make sure it's actually a property file
        return sourcePath.endsWith(".properties");
    }

}
