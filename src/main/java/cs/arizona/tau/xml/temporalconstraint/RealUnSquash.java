package cs.arizona.tau.xml.temporalconstraint;

import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RealUnSquash {

  
  /**
   * Evaluates path against node and returns the matching node set, or null when evaluation throws;
   * the exception is only printed to stdout.
   */
  private static NodeList getAllNodesXPath (String path, 
                                            Object node) {
    NodeList result = null;
    try {
      result = (NodeList) xpath.evaluate(path, 
                                         node, 
                                         XPathConstants.NODESET);
    } catch (Exception ex) {
      System.out.println(ex);
      return null;
    }
    return result;
  }
  
  /**
   * Creates a deep copy of the given document.
   * 
   * @param source Document
   * @return Document
   */
  private static Document copyDocument (Document source) {
    Document copy = null;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder loader = factory.newDocumentBuilder();
      copy = loader.newDocument();
      // Only the document element subtree is imported, so nodes outside the root element are not
      // carried over. Changes to the copy leave source untouched.
      copy.appendChild(copy.importNode(source.getDocumentElement(),
                                       true)); 
    } catch (Exception e) {
    }
    return copy;
  }


  
  /**
   * gets the corresponding slice of the temporal document suitable to the given time.
   *
   * @param doc the temporal document to be sliced
   * @param currentTime the time point at which the slice should be extracted.
   * @return a slice of the given temporal document suitable for the given time point.
   */
  private static Document getXmlSlice (Document doc,
		                                   String currentTime) {
    // d is only read here; every edit below is made on nodes imported into slice.
    Document d = copyDocument(doc);
    
    Document slice = null;
    Element root = null;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder loader = factory.newDocumentBuilder();
      slice = loader.newDocument();
      // Every slice has a single "catalog" root, and the live items are appended under it.
      root = slice.createElement("catalog");    
      slice.appendChild(root);
    } catch (ParserConfigurationException ex) {
      ex.printStackTrace();
    } catch (FactoryConfigurationError ex) {
      ex.printStackTrace();
    }
    
 
    // Matches item_Version elements at any depth, in document order.
    NodeList dd = d.getElementsByTagName("item_Version");

    // extract the nodes which are alive.
    for (int j = 0; j < dd.getLength(); j++) {
      Element cur = (Element) dd.item(j);

      String e = cur.getAttribute("end");	
      String b = cur.getAttribute("begin");
	  
      // Times are compared as strings, so their text must sort the same way as the times they
      // stand for. A version is alive on the half-open interval begin <= t < end. For example,
      // with begin "0003" and end "0007", t = "0003" is included and t = "0007" is not.
      if ((e.compareTo(currentTime) > 0) && 
        (b.compareTo(currentTime) <= 0)) {
        // Only the first item under the version is taken.
        Node curItem1 = cur.getElementsByTagName("item").item(0);
        Node curItem = slice.importNode(curItem1, true);

	      Element curAuthors = null;
       
        
        NodeList dd1 = getAllNodesXPath(".//authors", curItem);

        for (int i = 0; i < dd1.getLength(); i++) {
          curAuthors = (Element) dd1.item(i);
          NodeList dd2 = getAllNodesXPath(".//author_Version", curAuthors);
		      for (int k = 0; k < dd2.getLength(); k++) {
            Element curAuthorVersion = (Element) dd2.item(k);
            String e1 = curAuthorVersion.getAttribute("end");
            String b1 = curAuthorVersion.getAttribute("begin");
            Node curAuthor = 
                curAuthorVersion.getElementsByTagName("author").item(0);
            if ((e1.compareTo(currentTime) > 0) 
              && (b1.compareTo(currentTime) <= 0)) {
              // A live author is moved out of its author_Version up into authors. A dead one is
              // detached so it cannot survive below.
              curAuthors.appendChild(curAuthor);			  	      	
            } else {
              curAuthorVersion.removeChild(curAuthor);
            }
          }
		    }    
        
        NodeList dd2 = getAllNodesXPath(".//publisher_Version", curItem);
        for (int k = 0; k < dd2.getLength(); k++) {
		      Element curPV = (Element) dd2.item(k);    
          String e1 = curPV.getAttribute("end");	
          String b1 = curPV.getAttribute("begin");
			
          Node curPublisher = 
              curPV.getElementsByTagName("publisher").item(0);

          if ((e1.compareTo(currentTime) > 0) && 
            (b1.compareTo(currentTime) <= 0)) {
            // The live publisher is appended as the last child of the item, outside its version
            // wrapper.
            curItem.appendChild(curPublisher);				
		      }
        }
        
        dd2 = getAllNodesXPath(".//related_items_Version", curItem);
        for (int k = 0; k < dd2.getLength(); k++) {
		      Element curPV = (Element) dd2.item(k);    
          String e1 = curPV.getAttribute("end");	
          String b1 = curPV.getAttribute("begin");
			
          Node curRI = 
              curPV.getElementsByTagName("related_items").item(0);

          if ((e1.compareTo(currentTime) > 0) && 
            (b1.compareTo(currentTime) <= 0)) {
            curItem.appendChild(curRI);				
		      }
        }

        // This runs after the moves above. Any author still inside an author_RepItem is discarded
        // along with it.
        dd1 = getAllNodesXPath(".//authors", curItem);
        for (int i = 0; i < dd1.getLength(); i++) {
          Node curA = dd1.item(i);
          Node childNode = curA.getFirstChild();
          Node nextChild = null;
          while (childNode != null) {
            // The next sibling is read before removal, because a detached node has no siblings.
            nextChild = childNode.getNextSibling();
            if (childNode.getNodeName().equals("author_RepItem")) {
              curA.removeChild(childNode);
            }
            childNode = nextChild;
          }
        }

        // Only direct children of the item are checked here, while the searches above matched
        // descendants at any depth.
        Node childNode = curItem.getFirstChild();
        Node nextChild = null;
        while (childNode != null) {
          nextChild = childNode.getNextSibling();
          if (childNode.getNodeName().equals("publisher_RepItem")) {
            curItem.removeChild(childNode);
          } else if (childNode.getNodeName().equals("related_items_RepItem")) {
            curItem.removeChild(childNode);
          }
          childNode = nextChild;
        }
        root.appendChild(curItem);
      }
    }
	  
    return slice;
  }

  /**
   * Serial form of GetAllSlicesParallel. It builds one catalog document per time, and each one is
   * filled in a single pass over the item versions.
   */
  private static Vector<Document> GetAllSlices(Document doc,
                                               Set<String> end_time_tags) {

    // first, copy the temporal document.
    Document d = copyDocument(doc);
    
    // end tags are obtained in a part of previous RU operation.
    Vector<String> all_times = new Vector<String>(end_time_tags);
    
    //  result of this operation is a vector of conventional XML documents that
    // will be returned.
    Vector<Document> result_documents = new Vector<Document>();
    
    long st = System.currentTimeMillis();
    try {
      Document slice = null;
      Element root = null;
      // result_documents.get(n) is the slice for all_times.get(n). If a builder fails partway, the
      // list is shorter, and the loops below only use the slices that exist.
      for (int i = 0; i < all_times.size(); i++) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder loader = factory.newDocumentBuilder();
        slice = loader.newDocument();
        root = slice.createElement("catalog");    
        slice.appendChild(root);      
        result_documents.add(slice);
      }
    } catch (ParserConfigurationException ex) {
      ex.printStackTrace();
    } catch (FactoryConfigurationError ex) {
      ex.printStackTrace();
    }
    long et = System.currentTimeMillis();
    System.err.println("step 1: " + (et-st) + " msec.");
    
    // 1st loop of obtaining slices: loop over all "item_Version" elements
    // and include their data in each slice if they were alive at slice time.
    st = System.currentTimeMillis();
    NodeList dd = d.getElementsByTagName("item_Version");

    // extract the nodes which are alive.
    for (int j = 0; j < dd.getLength(); j++) {
      Element cur = (Element) dd.item(j);

      String e = cur.getAttribute("end");	
      String b = cur.getAttribute("begin");
      
      // Each item version is tested against every slice time, so the work grows as versions ×
      // times.
      for (int nn = 0; nn < result_documents.size(); nn++) {
        Document tmp_slice = result_documents.get(nn);
        String current_time = all_times.get(nn);
	  
      if ((e.compareTo(current_time) > 0) && 
        (b.compareTo(current_time) <= 0)) {
        Node curItem1 = cur.getElementsByTagName("item").item(0);
        Node curItem = tmp_slice.importNode(curItem1, true);

	      Element curAuthors = null;
        
        // This list is live, but the moves below add no new "authors" elements, so its length
        // stays stable.
        NodeList dd1 = ((Element)curItem).getElementsByTagName("authors");

        for (int i = 0; i < dd1.getLength(); i++) {
          curAuthors = (Element) dd1.item(i);
          NodeList dd2 = curAuthors.getElementsByTagName("author_Version");
		      for (int k = 0; k < dd2.getLength(); k++) {
            Element curAuthorVersion = (Element) dd2.item(k);
            String e1 = curAuthorVersion.getAttribute("end");
            String b1 = curAuthorVersion.getAttribute("begin");
            Node curAuthor = 
                curAuthorVersion.getElementsByTagName("author").item(0);
            if ((e1.compareTo(current_time) > 0) 
              && (b1.compareTo(current_time) <= 0)) {
              curAuthors.appendChild(curAuthor);			  	      	
            } else {
              curAuthorVersion.removeChild(curAuthor);
            }
          }
		    }    
        
        NodeList dd2 = ((Element)curItem).getElementsByTagName("publisher_Version");
        for (int k = 0; k < dd2.getLength(); k++) {
		      Element curPV = (Element) dd2.item(k);    
          String e1 = curPV.getAttribute("end");	
          String b1 = curPV.getAttribute("begin");
			
          Node curPublisher = 
              curPV.getElementsByTagName("publisher").item(0);

          if ((e1.compareTo(current_time) > 0) && 
            (b1.compareTo(current_time) <= 0)) {
            curItem.appendChild(curPublisher);				
		      }
        }
        
        dd2 = ((Element)curItem).getElementsByTagName("related_items_Version");
        for (int k = 0; k < dd2.getLength(); k++) {
		      Element curPV = (Element) dd2.item(k);    
          String e1 = curPV.getAttribute("end");	
          String b1 = curPV.getAttribute("begin");
			
          Node curRI = 
              curPV.getElementsByTagName("related_items").item(0);

          if ((e1.compareTo(current_time) > 0) && 
            (b1.compareTo(current_time) <= 0)) {
            curItem.appendChild(curRI);				
		      }
        }

        dd1 = ((Element)curItem).getElementsByTagName("authors");

        for (int i = 0; i < dd1.getLength(); i++) {
          Node curA = dd1.item(i);
          Node childNode = curA.getFirstChild();
          Node nextChild = null;
          while (childNode != null) {
            nextChild = childNode.getNextSibling();
            if (childNode.getNodeName().equals("author_RepItem")) {
              curA.removeChild(childNode);
            }
            childNode = nextChild;
          }
        }

        Node childNode = curItem.getFirstChild();
        Node nextChild = null;
        while (childNode != null) {
          nextChild = childNode.getNextSibling();
          if (childNode.getNodeName().equals("publisher_RepItem")) {
            curItem.removeChild(childNode);
          } else if (childNode.getNodeName().equals("related_items_RepItem")) {
            curItem.removeChild(childNode);
          }
          childNode = nextChild;
        }
        
        tmp_slice.getDocumentElement().appendChild(curItem);
      }
     }
    }
    et = System.currentTimeMillis();
    System.err.println("step 2: " + (et-st) + " msec.");
    return result_documents;
  }

  private static Vector<Document> GetAllSlicesParallel(Document doc,
      Set<String> end_time_tags) {
    // end tags are obtained in a part of previous RU operation.
    Vector<String> all_times = new Vector<String>(end_time_tags);
    
    //  result of this operation is a vector of conventional XML documents that
    // will be returned.
    Vector<Document> result_documents = new Vector<Document>();
 
    long st = System.currentTimeMillis();
    
    // a vector to hold all slicers.
    Vector<Slicer> all_slicers = new Vector<Slicer>();
    
    Vector<Thread> all_slicer_threads = new Vector<Thread>();
    
    // This NodeList is live, so its contents are snapshotted into a Vector that every slicer
    // reads. doc itself is not copied here, and slicers receive nodes of doc.
    NodeList dd = doc.getElementsByTagName("item_Version");
    // array of item version nodes as an input to slice preparators.
    // to reduce the time of search for each slice, 
    // it will make compact array of item version nodes.
    Vector<Node> item_nodes = new Vector<Node>();
    for (int i = 0; i < dd.getLength(); i++) {
      item_nodes.add(dd.item(i));
    }

    Element root = null;
    DocumentBuilder loader = null;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // A single builder creates every result document on this thread before each one is handed to
      // its slicer. When no builder can be made, the method returns null instead of a vector.
      loader = factory.newDocumentBuilder();
    } catch (ParserConfigurationException ex) {
      ex.printStackTrace();
      return null;
    } catch (FactoryConfigurationError ex) {
      ex.printStackTrace();
      return null;
    }

    for (int i = 0; i < all_times.size(); i++) {
      Document result_doc = loader.newDocument();
      root = result_doc.createElement("catalog");
      result_doc.appendChild(root);  
        
      Slicer slicer = new Slicer(item_nodes, all_times.get(i), result_doc);
      all_slicers.add(slicer);
      Thread slicer_thread = new Thread(slicer); 
      all_slicer_threads.add(slicer_thread);
      // Starts one thread per slice time.
      slicer_thread.start();      
    }

    // to wait for all slice preparators to finish,
    // call join() on each slicer thread object.
    for (int i = 0; i < all_slicer_threads.size(); i++) {
      try {
        // An interrupted join is only logged, and the loop moves on to the next thread.
        all_slicer_threads.get(i).join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    
    // retrieve the result of each slicer.
    for (int i = 0; i < all_slicers.size(); i++) {
      // Results are collected in the same order as all_times.
      result_documents.add(all_slicers.get(i).GetResultDocument());
    }
    
    long et = System.currentTimeMillis();
    System.out.println("get all slices: "+(et - st) / 1000.0 + " sec." );
    
    return result_documents;
  }

  

  /**
   * Finds out which slices should be extracted.
   *
   * @param temporal_document the temporal document that its temporal slices should be extracted
   * @return the sorted set of all "end" attribute values in the document.
   */
  protected static Set<String> FindAllSlices(Node temporal_document) {
    // The TreeSet drops duplicate values and sorts them as strings. A document with no end
    // attributes yields an empty set.
    Set<String> end_time_tags = new TreeSet<String>();
    
    // An absolute path, so it searches the whole owning document even when temporal_document is a
    // subtree node. Because intervals end exclusively at "end", each distinct end value marks a
    // point where the set of live versions can change.
    String xpath_query = "//@end";
    NodeList nl = getAllNodesXPath(xpath_query, 
                                   temporal_document);
    for (int i = 0; i < nl.getLength(); i++) {
      Node tmp_node = nl.item(i);
      end_time_tags.add(tmp_node.getNodeValue());
    }
    
    return end_time_tags;
  }
  

  /**
   * 
   * @param temporal_data_dir directory of the temporal data file.
   * @param temporal_document temporal XML document.
   * @param conventional_schema searchable Version-based schema.
   * @return an empty vector, or null when a slice fails its validation by the SliceValidator.
   */
  public static Vector<Document> PerformRealUnSquash(String temporal_data_dir, 
                                                     Node temporal_document, 
                                                     String conventional_schema) {
    Set<String> end_times = FindAllSlices(temporal_document);

    // this is the place holder for all the slices that will be returned.
    Vector<Document> all_slices = new Vector<Document>();

    SliceValidator sv = new SliceValidator(temporal_document); 
    // Slicing and validation are delegated to SliceValidator using the end times.
    if (!sv.SliceNValidate(conventional_schema, end_times)) {
      return null;
    }
    return all_slices;
  }

  /**
   * Shared by all static methods of this class.
   */
  static XPath xpath = XPathFactory.newInstance().newXPath();

}
