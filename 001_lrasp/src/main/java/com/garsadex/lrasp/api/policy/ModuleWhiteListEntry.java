/*
 * One module-level whitelist rule built from four string lists: source IPs, URLs, hook points and
 * algorithm ids. ModuleCheckerManager counts it as a hit only when all four match, and a null
 * request value matches anything. Jackson skips the matcher objects and writes their lists through
 * the getters, after moduleId and entryId.
 */
package com.garsadex.lrasp.api.policy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ModuleWhiteListEntry {
    @JsonIgnore
    public WhitelistUtils.WhitelistHookPoint whiteHookPoint;
    @JsonIgnore
    public WhitelistUtils.WhitelistIP whiteRequestSip;
    @JsonIgnore
    public WhitelistUtils.WhitelistURL whiteRequestUrl;
    @JsonIgnore
    public WhitelistUtils.WhitelistAlgorithm whiteCheckerId;
    @JsonProperty(value = "moduleId", index = 0)
    public String moduleId = null;
    @JsonProperty(value = "entryId", index = 1)
    public String entryId = null;

    /**
     * Can throw, because building the IP matcher declares Exception; the other three matchers are
     * built the same way.
     */
    public ModuleWhiteListEntry(List<String> whiteRequestSip, List<String> whiteRequestUrl, List<String> whiteHookPoint, List<String> whiteCheckerId) throws Exception{
        this.whiteHookPoint = new WhitelistUtils.WhitelistHookPoint(whiteHookPoint);
        this.whiteRequestSip = new WhitelistUtils.WhitelistIP(whiteRequestSip);
        this.whiteRequestUrl = new WhitelistUtils.WhitelistURL(whiteRequestUrl);
        this.whiteCheckerId = new WhitelistUtils.WhitelistAlgorithm(whiteCheckerId);
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    /**
     * Each setter replaces the whole matcher rather than adding to the existing list.
     */
    public void setWhiteHookPoint(List<String> whiteHookPoint) {
        this.whiteHookPoint = new WhitelistUtils.WhitelistHookPoint(whiteHookPoint);
    }

    public void setWhiteCheckerId(List<String> whiteCheckerId) {
        this.whiteCheckerId = new WhitelistUtils.WhitelistAlgorithm(whiteCheckerId);
    }

    /**
     * The only setter that can throw, for the same reason as the constructor.
     */
    public void setWhiteRequestSip(List<String> whiteRequestSip) throws Exception{
        this.whiteRequestSip = new WhitelistUtils.WhitelistIP(whiteRequestSip);
    }

    public void setWhiteRequestUrl(List<String> whiteRequestUrl) {
        this.whiteRequestUrl = new WhitelistUtils.WhitelistURL(whiteRequestUrl);
    }

    /**
     * Returns the lists held by the matcher, which are what the JSON shows.
     */
    @JsonProperty(value = "ip", index = 2)
    public List<String> getWhiteRequestSip(){ return whiteRequestSip.getIps();}

    @JsonProperty(value = "url", index = 3)
    public List<String> getWhiteRequestUrl(){ return whiteRequestUrl.getUrls();}

    @JsonProperty(value = "hookPoint", index = 4)
    public List<String> getWhiteHookPoint(){ return whiteHookPoint.getHookPoints();}

    @JsonProperty(value = "algorithmId", index = 5)
    public List<String> getWhiteCheckerId(){ return whiteCheckerId.getAlgorithms();}
}
