/*
 * Plain data holder for one visitor source configuration entry. Callers set and read its public
 * fields directly, and the nested enum lists the source names.
 */
package cn.xiaoneng.account;

public class Usersource {
    public int    pk_config_source;
    public int    source_type_id;
    public String siteid;
    public String domain;
    public String cname;
    public String ename;
    public String sourceexplain;
    public String url_reg;
    public String ecode;
    public String ref_word_rex;
    public int    type;
    public String source_logo;
    public String wap_logo;
    public enum Source {
        sogouwap, weixin, baiduwap, yahoowap, inputwap, linkwap, n360wap, googlewap, bingwap, weibowap,
        youdaowap
    }

}
