package java.com.garsadex.lrasp.spy; public class Spy {}
