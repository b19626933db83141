/**
 * Tests one rule condition. The result starts equal to negate, and each type flips it when its
 * check matches. Types check the player against the unit's bounds, a unit in mode 2, the player
 * reaching an actor in state 51, room flags or clocks through Rule.compare, a group state, and
 * marking an actor to glow.
 */
final class Condition {
   int type;
   int param1;
   int param2;
   int param3;
   int param4;
   int param5;
   boolean negate;
   private Actor cachedEntity;
   private final Rule rule;

   Condition(Rule rule) {
      this.rule = rule;
   }

   public final boolean test() {
      boolean result = false;
      if(this.negate)
         result = true;

      if(this.type == 0) {
         if(Actor.player.overlaps(this.rule.unit.bounds) && !GameCanvas.focusMode) {
            result = true;
            if(this.negate)
               result = false;
         }
      } else if(this.type == 1) {
         Unit unit = TurnState.getUnit(this.param1);
         if(unit.mode == 2) {
            result = true;
            if(this.negate)
               result = false;
         }
      } else if(this.type == 3) {
         cachedEntity = GameCanvas.getActiveActor(this.rule.unit.getActorId(this.param1));
         // Matches with no active actor while the player is inside the unit's bounds, or when the
         // player can reach the actor; both paths need player state 51. Only the second path
         // stores the actor id for Action to report.
         if(cachedEntity == null && Actor.player.overlaps(this.rule.unit.bounds)
        		 && Actor.player.animState == 51) {
            result = true;
            if(this.negate)
               result = false;
         } else if(TurnState.canReach(Actor.player, cachedEntity) && Actor.player.animState == 51) {
            result = true;
            Effects.pendingTarget = cachedEntity.actorId;
            if(this.negate)
               result = false;
         }

         // result is true on a plain match or on a negated miss. Either way, an actor in state 10
         // is captured and stopped in state 11 along with the player.
         if(result) {
             if(cachedEntity != null && cachedEntity.animState == 10) {
                Actor.captureTarget(cachedEntity);
                cachedEntity.setState(11, Actor.animFor(cachedEntity.kind, cachedEntity.route, 0), -1, 0);
                Actor.player.setState(11, -1, -1, -1);
                cachedEntity.velX = 0;
                cachedEntity.velY = 0;
            }

            Rule.triggerHit = true;
         }

         if(result && !this.negate) {
            Rule.playerHeld = true;
            Actor.player.setState(11, -1, -1, -1);
            Actor.player.velX = 0;
            Actor.player.velY = 0;
         }
      } else if(this.type == 2) {
         // The compare result replaces the negate start value, and negate then only turns true
         // into false. For example, param3 3 with a flag of 5 and param4 5 tests 5 >= 5.
         if(this.param1 == 2)
        	 result = Rule.compare(this.param3, Unit.roomFlags[this.param2], this.param4);
         else if(this.param1 == 1) {
            switch(this.param2) {
				case 0:
				case 1:
				case 2:
					 result = Rule.compare(this.param3, TurnState.getClock(this.param2), this.param4);
					break;
				case 3:
					result = Rule.compare(this.param3, TurnState.getClock(this.param2), this.param4);
				break;
				default:
					result = false;
				break;
			}
         }

         if(this.negate && result)
            result = false;
      } else if(this.type == 4) {
         if(GameCanvas.getGroupState(this.param4, this.param5) == this.param1)
            result = true;
      } else if(this.type == 5) {
         // Always passes. It marks the rule, records the actor id and lights that actor, with
         // glowPhase 0 only when param2 is 1.
         this.rule.marked = 1;
         this.rule.target = this.rule.unit.getActorId(this.param1);
         Actor actor;
         if((actor = GameCanvas.getActorById(this.rule.target)) != null) {
            actor.glowLevel = 1;
            if(this.param2 == 1)
               actor.glowPhase = 0;
            else
               actor.glowPhase = 1;
         }

         result = true;
      }

      return result;
   }
}
