/*
 * Loads a temporal schema and the two documents it points to. The schema file is parsed without
 * validation. The location attributes of its conventionalSchema and logicalAnnotation elements are
 * then resolved against the file's absolute parent folder, and each target is parsed the same way.
 * The getters hand out the two parsed results.
 */
package cs.arizona.tau.docs;

import cs.arizona.util.ConventionalParser;
import cs.arizona.util.ValidatorProperties;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A temporal schema file: it names a conventional schema and a logical annotation, each by a
 * location relative to the file's own folder.
 */
public class TemporalSchema
{
	private Document conventional_schema_doc_;
	private Document annotation_doc_;

	public TemporalSchema(ValidatorProperties vp, ConventionalParser cp, String temporal_schema_file)
	{
		Document temporal_schema_doc = cp.parseDocument(temporal_schema_file, null, null, false);
		// getAbsoluteFile comes first so that a bare name such as catalog.tsd still has a parent
		// folder, the current directory, rather than null.
		File folder = new File(temporal_schema_file).getAbsoluteFile().getParentFile();
		conventional_schema_doc_ = cp.parseDocument(Location(temporal_schema_doc, "conventionalSchema", folder), null, null, false);
		annotation_doc_ = cp.parseDocument(Location(temporal_schema_doc, "logicalAnnotation", folder), null, null, false);
	}

	private static String Location(Document temporal_schema_doc, String element_name, File folder)
	{
		// Only the first element of that name is read; any later ones are ignored.
		Element element = (Element) temporal_schema_doc.getElementsByTagName(element_name).item(0);
		return new File(folder, element.getAttribute("location")).getPath();
	}

	public Document getConventionalSchemaDoc()
	{
		return conventional_schema_doc_;
	}

	public Document getAnnotationDoc()
	{
		return annotation_doc_;
	}
}
