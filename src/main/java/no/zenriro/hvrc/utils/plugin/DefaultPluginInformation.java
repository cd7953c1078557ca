package no.zenriro.hvrc.utils.plugin;

import java.util.Date;

public final class DefaultPluginInformation implements PluginInformation {
    private final String name;
    private final String version;
    private final String status;
    private final long buildDate;
    private final String description;
    private final String copyright;

    public DefaultPluginInformation(String name, String version, String status, Date buildDate, 
	    String description, String copyright) {
	this.name = name;
	this.version = version;
	this.status = status;
	// The date is kept as epoch milliseconds, so a null Date throws NullPointerException here and
	// later changes to the caller's Date do not reach this object.
	this.buildDate = buildDate.getTime();
	this.description = description;
	this.copyright = copyright;
    }

    @Override
    public String getName() {
	return name;
    }

    @Override
    public String getVersion() {
	return version;
    }
    
    @Override
    public String getStatus() {
	return status;
    }
    
    @Override
    public Date getBuildDate() {
	// Returns a new Date on each call, so callers cannot alter the stored value.
	return new Date(buildDate);
    }
    
    @Override
    public String getDescription() {
	return description;
    }
    
    @Override
    public String getCopyright() {
	return copyright;
    }

}
