package sybedex;

/** This class is a simple stack for storing ints with a fixed maximum number of entries */
class TagStack {
   /**
    * Values are stored as bytes, so pushed values must fit in -128..127.
    */
   private byte[] buffer;
   private int top;
   
   /** Creates stack of the given maximum size */
   public TagStack(int maxSize) {
   	buffer = new byte[maxSize];
   	// -1 means empty; top is the index of the top entry.
   	top = -1;
   }
   
   /** True if stack is empty */
   public boolean isEmpty() { if (top >= 0) { return false; } return true; }

   /** True if stack is full */
   public boolean isFull() { if (top + 1 == buffer.length) { return true; } return false; }

   /** Value on top of stack or -1 if empty */
   public int peek() {
   	if (this.isEmpty()) { return -1; }
   	return (int)buffer[top];
   }

   /** Peek at value a given number of pushes from top */
   public int peekAt(int steps) {
   	// Step 0 is the top entry. Returns -1 below the bottom.
   	int index = top - steps;
   	if (index < 0) { return -1; }
   	
   	return (int)buffer[index];
   }
   
   /** Pushes value onto stack.  Returns true on success */
   public boolean push(int value) {
   	if (this.isFull()) { return false; }
   	
   	top++;
   	buffer[top] = (byte)value;
   	
   	return true;
   }
   
   /** Pops value */
   public int pop() {
   	int val;
   	if (top < 0) { return -1; }
   	
   	val = buffer[top];
   	top--;
   	return val;
   }
}
