/*
 * Adds an integer class label, 0 until setClassNo is called, to util.doc.Document.
 */
package naivebayes;

public class Document extends util.doc.Document{
	int classNo;
	
	public void setClassNo(int n){
		classNo = n;
	}
	public int classNo(){
		return classNo;
	}
}
