package postoffice;

/**
 *
 * Base class for the HoneycombMessages
 *
 */
public class HoneycombAppletMessage {
  /**
   * Bit flags tested with & against subscriber masks. Code 0 matches no mask and is never
   * delivered.
   */
  public int messageCode;        // main category of the message 
  public Object object1;
  public Object object2;
  public String appletID;
  public String SAEname;
  public int    SAEid;          // the SAEid; should probably be an object
  public HoneycombAppletMessage(){
    setMessageCode(0);
  }
  /**
   * Package-private, so subclasses outside postoffice must use the no-argument constructor.
   */
  HoneycombAppletMessage (int messageCode){
    setMessageCode(messageCode);
  }
  public void setMessageCode(int messageCode){
    this.messageCode = messageCode;
  }
  public int getMessageCode(){
    return messageCode;
  }
  public void setObject1(Object object1){
    this.object1 = object1;
  }
  public Object getObject1(){
    return object1;
  }
  public void setObject2(Object object2){
    this.object2 = object2;
  }
  public Object getObject2(){
    return object2;
  }
}
