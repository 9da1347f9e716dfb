/*
 * Groups the request shapes for card sync calls as nested classes that build on one another. Every
 * request inherits the bound card and the card-already-presented flag from GenericCardRequest, and
 * each subclass adds at most one further field. The classes have getters and no setters or
 * constructors, so nothing in this code fills the fields.
 */
package net.dalsalix.mc.cordovaplugins.model;

import java.util.ArrayList;

import net.dalsalix.mc.model.BoundCard;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.Owner;

public class CardSyncModels {

    public static class GenericCardRequest {
        private BoundCard boundcard;
        private boolean cardAlreadyPresented;

        public BoundCard getBoundCard() {
            return boundcard;
        }

        public boolean isCardAlreadyPresented() {
            return cardAlreadyPresented;
        }
    }

    /**
     * Adds the list of grants to the card fields; ChangeOwnerAndCreateCardRequest adds an owner on
     * top of this.
     */
    public static class CreateCardRequest
            extends GenericCardRequest {
        private ArrayList<Grant> grants;

        public ArrayList<Grant> getGrants() {
            return grants;
        }
    }

    public static class ChangeOwnerAndCreateCardRequest
            extends CreateCardRequest {
        private Owner owner;

        public Owner getOwner() {
            return owner;
        }
    }

    public static class EraseCardRequest
            extends GenericCardRequest {
    }

    /**
     * Adds a single grant to the card fields; RemoveCardRequest reuses this shape without adding
     * anything.
     */
    public static class UpdateCardRequest
            extends GenericCardRequest {
        private Grant grant;

        public Grant getGrant() {
            return grant;
        }
    }

    public static class RemoveCardRequest
            extends UpdateCardRequest {
    }
}
