package no.zenriro.hvrc.navigation.navigation;

/**
 * Interface callback when collision occurs 
 */
public interface CollisionListener {
    
    /**
     * Collision occured
     */
    public void avatarCollision();
    
}
