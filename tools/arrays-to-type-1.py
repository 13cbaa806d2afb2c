#!/usr/bin/env python3
"""Gives the arrays of a resources apk type id 1, as src/main/java/.../R.java has them.

Debian's aapt always puts attr at type 1 (it stops on a public type 1 that is not attr), so it
links the arrays at type 2 and attr at type 1. R.java, which stays as it is, has array at 0x7f01
and attr at 0x7f02. This swaps the two types in resources.arsc (the type chunks' ids and the
type names) and turns the references to 0x7f02xxxx in the compiled XML files into 0x7f01xxxx.
The app defines no attr, so every such reference is to an array.
Usage: arrays-to-type-1.py <resources apk>
"""
import struct, sys, zipfile

SWAP = {1: 2, 2: 1}

def fix_table(data):
    data = bytearray(data)
    header_size, = struct.unpack_from('<H', data, 2)
    pos = header_size
    while pos < len(data):
        ctype, csize_h, csize = struct.unpack_from('<HHI', data, pos)
        if ctype == 0x0200:  # package
            type_strings, = struct.unpack_from('<I', data, pos + 268)
            pool = pos + type_strings
            pool_header, = struct.unpack_from('<H', data, pool + 2)
            offsets = pool + pool_header
            first, second = struct.unpack_from('<II', data, offsets)
            struct.pack_into('<II', data, offsets, second, first)
            sub = pos + csize_h
            while sub < pos + csize:
                stype, _, ssize = struct.unpack_from('<HHI', data, sub)
                if stype in (0x0201, 0x0202) and data[sub + 8] in SWAP:
                    data[sub + 8] = SWAP[data[sub + 8]]
                sub += ssize
        pos += csize
    return bytes(data)

def fix_xml(data):
    data = bytearray(data)
    i = data.find(b'\x08\x00\x00\x01')
    while i >= 0:
        if data[i + 7] == 0x7f and data[i + 6] == 0x02:
            data[i + 6] = 0x01
        i = data.find(b'\x08\x00\x00\x01', i + 1)
    return bytes(data)

def main(apk):
    with zipfile.ZipFile(apk) as z:
        entries = [(info, z.read(info)) for info in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                data = fix_table(data)
            elif info.filename.endswith('.xml'):
                data = fix_xml(data)
            z.writestr(info, data)

if __name__ == '__main__':
    main(sys.argv[1])
