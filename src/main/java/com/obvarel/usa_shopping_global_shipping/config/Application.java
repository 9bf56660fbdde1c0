package com.obvarel.usa_shopping_global_shipping.config;

/**
 * An entry of the preview app lists (my apps, demo apps, finished apps). The icon is a URL, the
 * download link opens the finished app's store page.
 */
public class Application {

    private Integer id;
    private String name;
    private String version;
    private String icon;
    private String status;
    private String downloadLink;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }
}
