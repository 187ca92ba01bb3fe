/*
 * Holds a comma-separated host list and the current address in "host:port" form, with port 443
 * when none is given. The address starts as the named host or the first list entry. selectHost,
 * setClusterName, getHost, getPort and getHostIndex all read or replace that address. Every member
 * that touches address or clusterName is synchronized on the instance.
 */
package com.opera.max.vpn;

public final class ClusterAddress {
	private String address;
    private final String[] hosts;
    private String clusterName = "";

	ClusterAddress(String hostName, String host, String clusterName) {
        // "a,b" yields two hosts. Indexes passed to selectHost must be within this array.
        hosts = hostName.split(",");

        if (host != null) {
        	setHost(host);
        } else {
        	setHost(hosts[0]);
		}

		if (clusterName != null) {
			this.clusterName = clusterName;
		}
	}
	
	private synchronized void setHost(String host) {
		// The colon must come after at least one character: "h" becomes "h:443", while "h:8080" is
		// kept as given.
		if (host.indexOf(":") > 0) {
			address = host;
        } else {
			address = host + ":443";
		}
	}
	
	public final synchronized String getAddress() {
		return address;
	}

    public final synchronized void selectHost(int index) {
        setHost(hosts[index]);
    }

    public final synchronized void setClusterName (String clusterName) {
    	this.clusterName = clusterName;
    	// Also makes the cluster name the current address, with the same port rule.
    	setHost(clusterName);
    }
	
	public final synchronized String getHost() {
		int pos = address.indexOf(":");
		if (pos > 0) {
			return address.substring(0, pos);
        } else {
			return address;
		}
	}

	public final synchronized int getPort() {
        int pos = address.indexOf(':');
        if (pos > 0) {
            try {
                // A non-numeric port, as in "h:x", falls back to 443.
                return Integer.valueOf(address.substring(pos + 1, address.length()));
            } catch (NumberFormatException e) {
            }
        }
        return Integer.valueOf("443");
	}
	
	public final synchronized String getClusterName() {
		return clusterName;
	}
    
    public final synchronized int getHostIndex() {
    	int index = 0;
        // Entries are normalized with ":443" before comparing. If nothing matches, for example
        // after setClusterName to a name not in the list, the result is hosts.length.
        for (String host : hosts) {
        	if (host.indexOf(":") < 0) {
        		host += ":443";
        	}
            if (address.equals(host)) {
                break;
            }
            index++;
        }
        return index;
    }
    
    public final synchronized String[] getHosts() {
    	// Returns the internal array itself, so callers must not modify it.
    	return hosts;
    }
}
