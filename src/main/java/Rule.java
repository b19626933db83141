public final class Rule {
   int type;
   static boolean suspended;
   static int progress;
   static boolean playerHeld;
   static boolean triggerHit;
   int index;
   Condition[] conditions;
   Action[] actions;
   boolean active;
   Unit variables;
   boolean done;
   boolean repeat;
   boolean negated;
   public int result;
   public int target;
   int priority;
   boolean enabled = false;

   /**
    * Operator codes: 0 greater, 1 less, 2 equal, 3 greater or equal, 4 less or equal; any other
    * code returns false.
    */
   public static boolean compare(int op, int left, int right) {
      if(op == 0) {
         if(left > right)
            return true;
         else
            return false;
      } else if(op == 1) {
         if(left < right)
            return true;
         else
            return false;
      } else if(op == 2) {
         if(left == right)
            return true;
         else
            return false;
      } else if(op == 4) {
         if(left <= right)
            return true;
         else
            return false;
      } else if(op == 3) {
         if(left >= right)
            return true;
         else
            return false;
      } else
         return false;
   }
}
