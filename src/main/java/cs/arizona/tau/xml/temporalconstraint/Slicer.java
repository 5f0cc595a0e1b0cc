package cs.arizona.tau.xml.temporalconstraint;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Process Search in different threads;
class Slicer implements Runnable {
	private Document input_document_;
	private Document result_document_ ;
	private String current_time_ ;
	private Vector<Node> in_dd_ ;
	
	/**
	 * dd holds version elements, each with begin and end attributes and an item child.
	 * result_document must already have a document element, because valid items are appended to
	 * it.
	 */
	public Slicer (Vector<Node> dd, String current_time, Document result_document){
		in_dd_ = dd;
		current_time_ = current_time;
		result_document_ = result_document;
	}

	public void run() {
        Slice();
	}
	
	public void Slice()
	{		
		for(int j = 0; j< in_dd_.size();j++){
			Element cur = (Element) in_dd_.get(j);
			// Here a version covers times from begin inclusive up to end exclusive, compared as
			// strings.
			String e = cur.getAttribute("end");
			String b = cur.getAttribute("begin");
			//For every version of a journal, check if it is valid in the current time
			if(e.compareTo(current_time_)>0 && b.compareTo(current_time_)<=0){

				Node curItem1 = cur.getElementsByTagName("item").item(0);
				// A deep import copies the item into the result document, so the edits below never
				// touch the input tree.
				Node curItem = result_document_.importNode(curItem1,true);
				Element curAuthors = null;
				NodeList dd1, dd2;
				//For every author in the item, check if they are valid at current date				
				dd1 = ((Element) curItem).getElementsByTagName("authors");
				for(int i = 0; i< dd1.getLength();i++){
					curAuthors = (Element) dd1.item(i);
					dd2 = curAuthors.getElementsByTagName("author_Version");
					for(int k = 0;k< dd2.getLength();k++){
						Element curAuthorVersion = (Element) dd2.item(k);
						String e1 = curAuthorVersion.getAttribute("end");
						String b1 = curAuthorVersion.getAttribute("begin");
						Node curAuthor = curAuthorVersion.getElementsByTagName("author").item(0);
						//Append the Author to the item if it is valid at current_time
						if(e1.compareTo(current_time_)>0 && b1.compareTo(current_time_)<=0){
							// appendChild moves the author out of its version into authors.
							// Invalid authors are detached instead, so once the RepItem wrappers
							// are removed only valid authors remain.
							curAuthors.appendChild(curAuthor);
						}
						//Just remove the node otherwise
						else{
							curAuthorVersion.removeChild(curAuthor);
						}
					}
				}

				//for every publisher in the item, check if there is a valid, with the current date; either cut it, or paste to the filtered tree;
				dd2 = ((Element) curItem).getElementsByTagName("publisher_Version");
				for(int k = 0;k< dd2.getLength();k++){
					Element curPV = (Element) dd2.item(k);
					String e1 = curPV.getAttribute("end");
					String b1 = curPV.getAttribute("begin");
					Node curPublisher = curPV.getElementsByTagName("publisher").item(0);
					if(e1.compareTo(current_time_)>0 && b1.compareTo(current_time_)<=0){
						// Valid publishers move to the item. Invalid ones stay inside their
						// version and are dropped when publisher_RepItem is removed below.
						curItem.appendChild(curPublisher);
					}
				}
				
				//for every related items in the item, check if there is a valid, with the current date; either cut it, or paste to the filtered tree;
				dd2 = ((Element) curItem).getElementsByTagName("related_items_Version");
				for(int k = 0;k< dd2.getLength();k++){
					Element curPV = (Element) dd2.item(k);
					String e1 = curPV.getAttribute("end");
					String b1 = curPV.getAttribute("begin");
					Node curRI = curPV.getElementsByTagName("related_items").item(0);
					if(e1.compareTo(current_time_)>0 && b1.compareTo(current_time_)<=0){
						curItem.appendChild(curRI);
					}
				}
				
				dd1 = ((Element) curItem).getElementsByTagName("authors");
				for(int i = 0; i< dd1.getLength();i++){
					Node curA = dd1.item(i);
					Node childNode = curA.getFirstChild();
					while(childNode != null){
						// The next sibling is saved before removal, because a removed node no
						// longer links to its siblings.
						Node nextChild = childNode.getNextSibling();
						if(childNode.getNodeName().equals("author_RepItem")){
							curA.removeChild(childNode);
						}
						childNode = nextChild;
					}
				}
				
				//Remove the publisher and related items RepItem nodes from the item
				Node childNode = curItem.getFirstChild();
				while(childNode != null){
					Node nextChild = childNode.getNextSibling();
					if(childNode.getNodeName().equals("publisher_RepItem")){
						curItem.removeChild(childNode);
					}
					else if(childNode.getNodeName().equals("related_items_RepItem")){
						curItem.removeChild(childNode);
					}
					childNode = nextChild;
				}
				
				result_document_.getDocumentElement().appendChild(curItem);
			}
		}
	}
	
	public Document GetResultDocument(){
		return result_document_;
	}
	
}
