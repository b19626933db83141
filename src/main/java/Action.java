/**
 * One step in a rule's action list, driven by calling execute again and again. The first call
 * starts the step according to type and its params, and later calls poll until the step reports it
 * is done. Type 0 hands an actor a target through setTarget, and type 1 does arithmetic on a
 * shared room flag. Type 2 picks a screen-level task by param1, type 3 hands a selection to
 * TurnState and type 4 starts a TurnState move. A finished poll notifies groups with the pending
 * target that Condition stored.
 */
final class Action {
   int type;
   int param1;
   int param2;
   int param3;
   int param4;
   int param5;
   boolean withPrevious;
   /**
    * Actor used by type 0 steps. It is looked up once on start and cleared when the polled step
    * finishes, so the next run looks it up again.
    */
   private Actor target;
   boolean executed;
   /**
    * Owning rule. Its unit maps param ids to actor ids, and type 2 with param1 6 rewinds its
    * progress.
    */
   private final Rule rule;

   Action(Rule rule) {
      this.rule = rule;
   }

   public final boolean execute() {
      boolean result = false;
      // The start phase runs once per run. While gameState is 8, a step that has not started
      // returns false and stays unstarted.
      if(!this.executed && GameCanvas.gameState != 8) {
         this.executed = true;
         Action self = this;
         boolean finished = false;
         // Only type 3 reports completion on its starting call; every other type needs at least
         // one polling call.
         if(this.type == 3) {
            TurnState.handleSelection(this.param1, this.param4, this.param5, this.param2);
            finished = true;
         } else {
            if(this.type == 4) {
               TurnState.startMove(self.param1, self.param4, self.param5, self.param2, self.param3);
            } else if(self.type == 1) {
               int slot;
               int current = Unit.roomFlags[slot = self.param1];
               int amount = self.param4;
               int op;
               // param2 picks the operation on roomFlags[param1], with param4 as the operand: 0
               // adds, 1 subtracts, 2 multiplies, 3 divides, 4 assigns, and anything else stores
               // -1. For example, a flag of 7 with param4 3 and param2 1 becomes 4.
               if((op = self.param2) == 0)
                  Unit.roomFlags[slot] = current += amount;
               else if(op == 1)
                  Unit.roomFlags[slot] = current -= amount;
               else if(op == 2)
                  Unit.roomFlags[slot] = current *= amount;
               else if(op == 3)
                  Unit.roomFlags[slot] = current /= amount;
               else if(op == 4)
                  Unit.roomFlags[slot] = amount;
               else
            	   Unit.roomFlags[slot] = -1;
            } else if(self.type == 2) {
               if(self.param1 == 2) {
                  // Does nothing while focus mode is already on. Otherwise it puts the player in
                  // state 1 unless already there, sets the text range and stops camera following.
                  if(!GameCanvas.focusMode) {
                     if(Actor.player != null && Actor.player.animState != 1)
                        Actor.player.setState(1, 0, -1, 64);

                     Effects.textLine = self.param2;
                     Effects.lastTextLine = self.param3;
                     GameCanvas.focusMode = true;
                     GameCanvas.cameraFollow = false;
                  }
               } else if(self.param1 == 0)
                  TurnState.startAnimation(self.param2);
               else if(self.param1 == 3) {
                  Effects.textLine = self.param2;
                  Effects.lastTextLine = self.param3;
                  // lastTextLine was just set to param3, so the second test is false and only a
                  // negative param2 picks this branch. A param4 of 1, 2 or 0 picks a fade code and
                  // passes param5. Any other param4 is passed itself, so param2 -1 with param4 40
                  // gives startFade(2, 40, ...).
                  if(self.param2 < 0 || Effects.lastTextLine < self.param3) {
                     if(self.param4 == 1)
                        Effects.startFade(18, self.param5, -14671840, true);
                     else if(self.param4 == 2)
                        Effects.startFade(10, self.param5, -14671840, true);
                     else if(self.param4 == 0)
                        Effects.startFade(2, self.param5, -14671840, true);
                     else
                        Effects.startFade(2, self.param4, -14671840, true);
                  } else if(self.param4 == 1)
                     Effects.startFade(22, self.param5, -14671840, true);
                  else if(self.param4 == 2)
                     Effects.startFade(14, self.param5, -14671840, true);
                  else if(self.param4 == 0)
                     Effects.startFade(6, self.param5, -14671840, true);
                  else
                     Effects.startFade(6, self.param4, -14671840, true);

                  GameCanvas.cameraFollow = false;
               } else {
                  if(self.param1 == 5) {
                     if(!GameCanvas.cameraLocked)
                        Actor.startLevel(GameCanvas.getActorById(self.rule.unit.getActorId(self.param2)));
                  } else if(self.param1 == 6) {
                     // When the group call returns false, the whole rule is rewound. The unit
                     // drops its active rule, the action index and the shared counter return to
                     // zero, and every action is marked not executed, so the rule restarts from
                     // its first action.
                     if(!GameCanvas.startOrHandInGroup(self.param2,self.param4, self.param5)) {
                        self.rule.unit.activeRule = -1;
                        self.rule.triggered = false;
                        self.rule.actionIndex = 0;
                        self.rule.triggered = false;
                        Rule.counter = 0;
                        self.executed = false;
                        for(int idx = 0; idx < self.rule.actions.length; ++idx)
                           self.rule.actions[idx].executed = false;

                        GameCanvas.setGameState(29);
                     }
                  } else if(self.param1 == 7)
                     Effects.barState = 0;
                  else if(self.param1 == 4)
                     GameCanvas.addItemOrStat(self.param4, self.param5);
                  else if(self.param1 == 10)
                     Effects.openShop(self.param4);
                  else if(self.param1 == 9)
                     Effects.showDialog();
                  else if(self.param1 == 11)
                     Effects.saveToSlotOne();
               }
            } else if(self.type == 0) {
               if(self.target == null)
                  self.target = GameCanvas.getActorById(self.rule.unit.getActorId(self.param1));

               if(self.target != null) {
                  if(self.target == Actor.player)
                     Actor.moveMode = 0;

                  self.target.setTarget(self.param4, self.param5, self.param3, self.param2);
               }
            }
         }

         result = finished;
      } else if(this.executed) {
         Action self = this;
         boolean finished = false;
         // Polling phase. Type 1 is done on its first poll, while types 3 and 4 have no case here
         // and return false.
         if(self.type == 2) {
            if(self.param1 == 0) {
               if(!GameCanvas.focusMode) {
                  // Once focus mode is off, a target still in state 11 is returned to state 10.
                  if(self.target != null && self.target.animState == 11)
                     self.target.setState(10, -1, -1, -1);

                  GameCanvas.focusMode = false;
                  finished = true;
               }
            } else if(self.param1 == 2) {
               if(Effects.lastTextLine == -1) {
                  if(self.target != null && self.target.animState == 11)
                     self.target.setState(10, -1, -1, -1);

                  GameCanvas.focusMode = false;
                  finished = true;
               }
            } else if(self.param1 == 3) {
               // Done when no fade runs or the fade is on its last frame. Leftover text state is
               // then reset and the camera follows again.
               if(!Effects.fadeActive || Effects.fadeElapsed == Effects.fadeLength - 1) {
                  if(Effects.lastTextLine != -1) {
                     Effects.listPos[0] = 0;
                     Effects.listPos[1] = 0;
                     Effects.textLine = -1;
                     Effects.lastTextLine = -1;
                  }

                  finished = true;
                  GameCanvas.cameraFollow = true;
               }
            } else if(self.param1 == 4) {
               finished = true;
            } else if(self.param1 == 5) {
               if(!GameCanvas.cameraLocked)
                  finished = true;
            } else if(self.param1 == 7) {
               // param2 1 finishes at once, param2 0 waits for barState 10, and any other param2
               // never finishes.
               if(self.param2 == 1)
                  finished = true;
               else if(self.param2 == 0 && Effects.barState == 10)
                  finished = true;
            } else if(self.param1 == 6) {
               finished = true;
            } else if(self.param1 == 9) {
               finished = true;
            } else if(self.param1 == 10) {
               finished = true;
            } else if(self.param1 == 11) {
               finished = true;
            }
         } else if(self.type == 0) {
            // A type 0 step is done once its actor leaves states 10, 11 and 53; a null actor never
            // completes here.
            if(self.target != null && self.target.animState != 10 && self.target.animState != 11 && self.target.animState != 53) {
               self.target = null;
               finished = true;
            }
         } else if(self.type == 1)
            finished = true;

         if(finished) {
            // Each finished poll reports the target id stored by a type 3 condition, then clears
            // it to -1 so it is reported only once.
            GameCanvas.notifyGroups(1, Effects.pendingTarget);
            Effects.pendingTarget = -1;
         }

         result = finished;
      }

      return result;
   }
}
