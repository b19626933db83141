/**
 * Holds a rule's conditions, actions and progress, plus static flags shared by Condition and
 * Action, and the comparison used by room flag and clock conditions.
 */
public final class Rule {
   int status;
   static boolean suspended;
   static int counter;
   static boolean playerHeld;
   static boolean triggerHit;
   int index;
   Condition[] conditions;
   Action[] actions;
   boolean chainNext;
   Unit unit;
   boolean persistent;
   boolean repeat;
   boolean parallel;
   public int marked;
   public int target;
   int actionIndex;
   boolean triggered = false;

   /**
    * op 0 tests >, 1 tests <, 2 tests ==, 3 tests >= and 4 tests <=; any other op gives false. For
    * example, compare(3, 5, 5) is true.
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
