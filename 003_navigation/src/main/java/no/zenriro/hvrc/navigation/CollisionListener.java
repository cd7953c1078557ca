package no.zenriro.hvrc.navigation;

/**
 * Interface callback when collision occurs 
 */
public interface CollisionListener {
    
    /**
     * Collision occured
     */
    public void avatarCollision();
    
}
