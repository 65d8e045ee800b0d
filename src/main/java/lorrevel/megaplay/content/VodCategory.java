package lorrevel.megaplay.content;

/**
 * toString leaves out type.
 */
public class VodCategory {
    String type,id,name;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return String.format("Category {id:%s, name:%s}", id, name);
    }
}
