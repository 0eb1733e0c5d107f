/*
 * MapStruct mapper from domain Pack to PackElement, registered as a Spring bean through
 * componentModel "spring".
 */
package com.zallavia.packs.element;

import com.zallavia.paracloud.element.PackElement;
import com.zallavia.pcbd.domain.Pack;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface PackMapper {

	PackElement toPackElement(Pack pack);

	List<PackElement> toPackElementList(List<Pack> packs);
}
